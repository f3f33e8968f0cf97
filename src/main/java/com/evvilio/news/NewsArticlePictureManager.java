/*
 * Loads news-list thumbnails through AsyncImageLoader and caches them as files under saveDir,
 * named "<articleID>_<last URL segment>". It also keeps an index of which file belongs to which
 * article and when it was last used. Each finished load or "no image" event is pushed onto
 * imageQueue by addQueue, and the first push starts two endless background threads. One thread
 * drains the queue into the images map, replacing or deleting stale files; the other calls
 * saveImages every intervalTime milliseconds. saveImages trims the index to saveCount entries by
 * deleting the least recently accessed files, then writes it to FILENAME as lines of
 * "articleID/accessTime/fileName". Every read and write of images in this class happens while
 * holding imageQueue's lock.
 */
package com.evvilio.news;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 
 * 新闻文章图片管理器
 */
public class NewsArticlePictureManager {
    /**
     * Index of cached images keyed by article ID; it stays null until the queue worker handles its
     * first event and calls initImages, so saveImages writes nothing before then.
     */
    private static HashMap<Integer, NewsImage> images = null;
    private static String saveDir = Globals.FILES_DIR + "/newsListImages"; // 图片保存目录
    private static final String FILENAME = saveDir + "/newsListImages.db";
    /**
     * With 250 indexed entries, saveImages deletes the 50 with the smallest accessTime.
     */
    private static final int saveCount = 200; // 保存到本地文件记录的最多条数
    /**
     * Pending access events: newest are added at the head and the worker takes from the tail, so
     * events are applied in the order they happened; its monitor also guards images.
     */
    private static LinkedList<NewsImage> imageQueue = new LinkedList<NewsImage>();
    /**
     * Set inside the imageQueue lock, so the two background threads are started only by the first
     * addQueue call.
     */
    private static boolean hasStartRunUpdateAccessTime = false;
    /**
     * Milliseconds between periodic index saves, that is one minute.
     */
    private static final long intervalTime = 60000;

    /**
     * 载入图片
     * */
    public static void loadPicture(AsyncImageLoader asyncImageLoader, final ImageView pictureView,
            final View listItemView, boolean isScrolling, ArrayList<Integer> inQueueArticleIDs, int articleID,
            String imageUrl, String tag) {
        // Delegates to the general overload with a callback that looks the image view up by tag
        // inside listItemView rather than using pictureView, so a late drawable lands only on a
        // view that still carries that tag; otherwise it is only logged.
        AsyncImageLoader.DrawableInfo drawInfo = loadPicture(asyncImageLoader, isScrolling, inQueueArticleIDs,
                articleID, imageUrl, tag, new AsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageTag) {
                        ImageView imageViewByTag = (ImageView) listItemView.findViewWithTag(imageTag);
                        if (imageViewByTag != null) {
                            if (imageDrawable != null) {
                                imageViewByTag.setImageDrawable(imageDrawable);
                            } else {
                                imageViewByTag.setImageResource(R.drawable.avatar);
                            }
                        } else {
                            Log.e("d1", "loadPicture imageViewByTag is null;" + imageTag);
                        }
                    }
                });

        // Null comes back for articleID 0, for an empty imageUrl, or whenever the loader returns
        // null, and the placeholder is shown at once; a non-null result sets the image only if it
        // was already available, otherwise the callback fills it in later.
        if (drawInfo == null) {
            pictureView.setImageResource(R.drawable.avatar);
        } else {
            if (drawInfo.loaded && drawInfo.drawable != null) {
                pictureView.setImageDrawable(drawInfo.drawable);
            }
        }
    }

    /**
     * 载入图片
     * */
    public static AsyncImageLoader.DrawableInfo loadPicture(AsyncImageLoader asyncImageLoader, boolean isScrolling,
            ArrayList<Integer> inQueueArticleIDs, final int articleID, String imageUrl, String tag,
            AsyncImageLoader.ImageCallback imageCallback) {
        // Returns the loader's DrawableInfo, or null when no load was started; articleID 0 is
        // ignored entirely.
        AsyncImageLoader.DrawableInfo drawableInfo = null;
        if (articleID == 0) {
            return null;
        }
        // An empty URL means the article has no image: an event with an empty file name is queued
        // once per article for this inQueueArticleIDs list, and the worker treats it as a request
        // to drop any cached file for that article.
        if (imageUrl.equals("")) {
            if (!inQueueArticleIDs.contains(articleID)) {
                inQueueArticleIDs.add(articleID);
                addQueue(articleID, "");
            }
        } else {
            // Backslashes count as slashes when taking the last segment; e.g. articleID 42 and
            // "a/b\pic.jpg" give "42_pic.jpg", and a URL with no slash is used whole because
            // lastIndexOf gives -1 and +1 makes 0.
            final String imageFileName = articleID + "_"
                    + imageUrl.substring(imageUrl.replace('\\', '/').lastIndexOf("/") + 1);
            drawableInfo = asyncImageLoader.loadDrawable(saveDir + "/" + imageFileName, isScrolling, imageUrl,
                    tag, imageCallback, new AsyncImageLoader.FirstLoad() {
                        @Override
                        public void afterLoaded(boolean success) {
                            // Only a load reported as successful is recorded in the index;
                            // failures leave it untouched.
                            if (success) {
                                addQueue(articleID, imageFileName);
                            }
                        }
                    });
        }
        return drawableInfo;
    }

    private static void addQueue(int articleID, String imageFileName) {
        // Builds an access event stamped with the current time; an outer instance is created only
        // because NewsImage is a non-static inner class.
        NewsImage newsImage = (new NewsArticlePictureManager()).new NewsImage();
        newsImage.articleID = articleID;
        newsImage.fileName = imageFileName;
        newsImage.accessTime = (new Date()).getTime();
        // The enqueue and the start check share one lock, so two concurrent first calls cannot
        // both start the worker threads.
        synchronized (imageQueue) {
            imageQueue.addFirst(newsImage);

            if (!hasStartRunUpdateAccessTime) {
                startUpdateAccessTime();
            }
        }
    }

    /**
     * Starts both background threads; nothing stops them, so this must run only once, which the
     * flag set here ensures.
     */
    private static void startUpdateAccessTime() {
        hasStartRunUpdateAccessTime = true;
        // 处理列表项里面的头像文件访问时间更新
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (imageQueue.size() > 0) {
                        synchronized (imageQueue) {
                            // The size is checked again under the lock because the first check
                            // above is made without it.
                            if (imageQueue.size() > 0) {
                                NewsImage accessNewsImage = imageQueue.removeLast();
                                NewsImage newsImage;
                                // The index is loaded lazily from disk, on this worker thread,
                                // when the first event arrives.
                                if (images == null) {
                                    initImages();
                                }
                                if (images.containsKey(accessNewsImage.articleID)) {
                                    newsImage = images.get(accessNewsImage.articleID);
                                    // For a known article, an empty-name event removes its entry
                                    // and deletes its cached file.
                                    if (accessNewsImage.fileName.equals("")) {
                                        images.remove(accessNewsImage.articleID);
                                        String filePathString = saveDir + "/" + newsImage.fileName;
                                        try {
                                            File file = new File(filePathString);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }

                                    // Refreshing the access time here decides what saveImages
                                    // evicts later.
                                    newsImage.accessTime = accessNewsImage.accessTime;

                                    // A different file name for the same article deletes the old
                                    // cached file and points the entry at the new one.
                                    if (!newsImage.fileName.equals(accessNewsImage.fileName)) {
                                        String filePathString = saveDir + "/" + newsImage.fileName;
                                        try {
                                            File file = new File(filePathString);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } catch (Exception ex) {
                                        }
                                        newsImage.fileName = accessNewsImage.fileName;
                                    }
                                } else {
                                    // Unknown articles are added only with a real file name; an
                                    // empty-name event for them has nothing to remove.
                                    if (!accessNewsImage.fileName.equals("")) {
                                        images.put(accessNewsImage.articleID, accessNewsImage);
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // The worker polls every 10 ms and applies at most one event per pass.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // 定时保存images
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Sleeps before saving, so the first save happens one interval after the
                        // threads start.
                        Thread.sleep(intervalTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    saveImages();
                }
            }
        }).start();
    }

    /**
     * Trims and persists the index under the queue lock; it does nothing while the index has not
     * been loaded yet.
     */
    public static void saveImages() {
        synchronized (imageQueue) {
            if (images != null) {
                // Eviction sorts all access times ascending, walks them oldest first and marks
                // entries with each time until limit = size - saveCount are marked; e.g. 203
                // entries give limit 3, so the three oldest files are deleted.
                if(images.size()>saveCount){
                    ArrayList<Long> accessTimes=new ArrayList<Long>();
                    for(Map.Entry<Integer, NewsImage> entry: images.entrySet()){
                        accessTimes.add(entry.getValue().accessTime);
                    }
                    Collections.sort(accessTimes);
                    ArrayList<Integer> delArticleIDs = new ArrayList<Integer>(); 
                    int i = 0;
                    int limit = accessTimes.size()-saveCount;
                    for (Long accessTime : accessTimes) {
                        for(Map.Entry<Integer, NewsImage> entry: images.entrySet()){
                            NewsImage newsImage=entry.getValue();
                            // The contains check keeps an entry from being counted twice when
                            // several entries share its access time and that time appears again in
                            // the sorted list.
                            if(newsImage.accessTime==accessTime && !delArticleIDs.contains(newsImage.articleID)){
                                delArticleIDs.add(newsImage.articleID);
                                String filePathString = saveDir + "/" + newsImage.fileName;
                                try {
                                    File file = new File(filePathString);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception ex) {
                                }
                                i++;
                                if (i >= limit) {
                                    break;
                                }
                            }
                        }
                        if (i >= limit) {
                            break;
                        }
                    }
                    // Entries are removed only after the loops, since removing from a HashMap
                    // while iterating its entrySet throws ConcurrentModificationException.
                    for(int id : delArticleIDs){
                        images.remove(id);
                    }
                }
                saveImages(images);
            }
        }
    }

    /**
     * Builds a fresh map from FILENAME, where a missing or unreadable file yields an empty map.
     * Lines without exactly three "/"-separated fields or with unparsable numbers are skipped, and
     * a later line for the same article ID replaces an earlier one.
     */
    private static void initImages() {
        HashMap<Integer, NewsImage> imagesRead = new HashMap<Integer, NewsImage>();
        File file = new File(FILENAME);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line;
                while ((line = reader.readLine()) != null) {
                    String[] lineDatas = line.split("/");
                    if (lineDatas.length == 3) {
                        try {
                            NewsImage newsImage = (new NewsArticlePictureManager()).new NewsImage();
                            newsImage.articleID = Integer.parseInt(lineDatas[0]);
                            newsImage.accessTime = Long.parseLong(lineDatas[1]);
                            newsImage.fileName = lineDatas[2];
                            imagesRead.put(newsImage.articleID, newsImage);
                        } catch (Exception ex) {
                        }
                    }
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Assigned even when reading failed, so images is non-null from here on.
        images = imagesRead;
        // The text built below only feeds the debug log and uses the same line format as the save.
        StringBuilder imagesSaveString = new StringBuilder();
        for (Map.Entry<Integer, NewsImage> entry : images.entrySet()) {
            NewsImage newsImage = entry.getValue();
            imagesSaveString.append(newsImage.articleID).append("/");
            imagesSaveString.append(newsImage.accessTime).append("/");
            imagesSaveString.append(newsImage.fileName).append("\n");
        }
        Log.d("d1", "saved avatars size" + images.size() + ":\n" + imagesSaveString.toString());
    }

    /**
     * Writes each entry as "articleID/accessTime/fileName" plus a newline, e.g.
     * "42/1000/42_pic.jpg", replacing the whole file each time.
     */
    private static void saveImages(HashMap<Integer, NewsImage> images) {
        FileWriter writer;
        try {
            StringBuilder imagesSaveString = new StringBuilder();
            for (Map.Entry<Integer, NewsImage> entry : images.entrySet()) {
                NewsImage newsImage = entry.getValue();
                imagesSaveString.append(newsImage.articleID).append("/");
                imagesSaveString.append(newsImage.accessTime).append("/");
                imagesSaveString.append(newsImage.fileName).append("\n");
            }

            // mkdir creates only the last directory level, so the parent directory has to exist
            // already.
            File file = new File(saveDir);
            if (!file.exists())
                file.mkdir();
            writer = new FileWriter(FILENAME);
            writer.write(imagesSaveString.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One index record, used both as a queued access event and as a stored index entry.
     */
    private class NewsImage {
        public int articleID;
        public String fileName;
        public long accessTime;

        public NewsImage() {
        }
    }
}
