package com.ai.bmg.zk.example;

import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.core.BmgZKMonitorFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Example caller: prints the name of each child it is handed. Each line read from standard input
 * is a node to watch, or refresh, or restart.
 */
public class ZkWatchExample implements ZkClientSV {
	
	public void handle(String path)
	{
		System.out.println(path);
	}
	
	public static void main(String[] args) throws Exception
	{
		ZkClientMonitor monitor = BmgZKMonitorFactory.getInstance();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		
		while(null != (line = in.readLine()))
		{
			line = line.trim();
			
			if("refresh".equals(line))
				monitor.refreshMonitor();
			else if("restart".equals(line))
				monitor.reStartMonitor();
			else if(!line.isEmpty())
				monitor.startMonitor(line);
		}
		
		System.exit(0);
	}
}
