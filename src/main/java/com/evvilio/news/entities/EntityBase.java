/*
 * Base for parsed entities; hasData starts true and stays so until parsing fails.
 */
package com.evvilio.news.entities;

public class EntityBase{
	public boolean hasData;//如果实体类解析数据出错，则需要把此值设置为false

	public EntityBase(){
		hasData = true;
	}
}
