package com.ai.bmg.zk.config;

import com.ai.bmg.zk.api.ZkClientSV;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings read from bmg-zk.properties on the classpath; a JVM system property of the same key
 * wins over the file.
 */
public class BmgZKConfig {
	
	private static final Log log = LogFactory.getLog(BmgZKConfig.class);
	private static final Properties props = new Properties();
	
	static
	{
		try(InputStream in = BmgZKConfig.class.getClassLoader().getResourceAsStream("bmg-zk.properties"))
		{
			if(null != in)
				props.load(in);
		}
		catch(IOException e)
		{
			log.error("【业务中台框架】ZK配置文件bmg-zk.properties读取失败>" + e);
		}
	}
	
	private static String get(String key)
	{
		return System.getProperty(key, props.getProperty(key, "")).trim();
	}
	
	public static boolean isZk()
	{
		return Boolean.parseBoolean(get("bmg.zk.enable"));
	}
	
	public static String getZkAddress()
	{
		return get("bmg.zk.address");
	}
	
	public static String getZkCatalog()
	{
		return get("bmg.zk.catalog");
	}
	
	/**
	 * A new instance of the class named by bmg.zk.clientSV; null when none is named or it can't
	 * be created.
	 */
	public static ZkClientSV getZkClientSV()
	{
		String className = get("bmg.zk.clientSV");
		
		if(className.isEmpty())
			return null;
		
		try {
			return (ZkClientSV) Class.forName(className).newInstance();
		} catch (Exception e) {
			log.error("【业务中台框架】ZK客户端处理类" + className + "创建失败>" + e);
			return null;
		}
	}
}
