/*
 * Runs the monitor against an in-process ZooKeeper TestingServer. startServer points
 * bmg.zk.address at that server and bmg.zk.clientSV at Recorder, so handled child names land in a
 * shared queue that the cases poll. A second Curator client makes every node change, and the queue
 * is emptied before each case.
 */
package com.ai.bmg.zk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.config.BmgZKConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BmgZKMonitorFactory sets itself up once per JVM, so every case lies here, each on a node of
 * its own under the default catalog /bmg.
 */
public class BmgZKMonitorFactoryTest {
	
	/**
	 * Static because BmgZKConfig builds Recorder by reflection, leaving Recorder no reference to
	 * the test instance.
	 */
	private static final BlockingQueue<String> handed = new LinkedBlockingQueue<String>();
	private static TestingServer server;
	private static CuratorFramework client;
	/**
	 * JUnit runs this initializer when it constructs each test instance, after startServer, so the
	 * address and handler properties are already set when the singleton first connects.
	 */
	private final ZkClientMonitor monitor = BmgZKMonitorFactory.getInstance();
	
	/**
	 * The handler named by bmg.zk.clientSV: records each name it is handed.
	 */
	public static class Recorder implements ZkClientSV
	{
		/**
		 * Needs the implicit public no-argument constructor, since getZkClientSV creates the class
		 * with newInstance.
		 */
		public void handle(String path)
		{
			handed.add(path);
		}
	}
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new TestingServer();
		// System properties win over bmg-zk.properties in BmgZKConfig.get, so no file is needed.
		System.setProperty("bmg.zk.address", server.getConnectString());
		System.setProperty("bmg.zk.clientSV", Recorder.class.getName());
		// A separate connection, so node changes come from outside the monitor's own client.
		client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		client.start();
	}
	
	@AfterClass
	public static void stopServer() throws Exception
	{
		client.close();
		server.close();
	}
	
	@Before
	public void clearHanded()
	{
		handed.clear();
	}
	
	private static void create(String path) throws Exception
	{
		client.create().creatingParentsIfNeeded().forPath(path);
	}
	
	private static String nextHanded() throws InterruptedException
	{
		// Returns null after ten seconds, so a missing callback fails the assertion instead of
		// hanging.
		return handed.poll(10, TimeUnit.SECONDS);
	}
	
	private static void assertNothingHanded() throws InterruptedException
	{
		// One quiet second is taken as proof that no callback came.
		assertNull(handed.poll(1, TimeUnit.SECONDS));
	}
	
	@Test
	public void startMonitorHandsOverAddedAndChangedChildrenOnce() throws Exception
	{
		create("/bmg/start/old");
		monitor.startMonitor("start");
		monitor.startMonitor("start");
		
		create("/bmg/start/a1");
		// Getting "a1" here also shows that the existing child "old" was not handed at start.
		assertEquals("a1", nextHanded());
		client.setData().forPath("/bmg/start/a1", "v2".getBytes());
		assertEquals("a1", nextHanded());
		client.delete().forPath("/bmg/start/old");
		assertNothingHanded();
	}
	
	@Test
	public void startMonitorFailedWhileServerWasDownStartsAgainOnce() throws Exception
	{
		create("/bmg/down");
		server.stop();
		try {
			// The finally restarts the server whether or not this call throws, so later cases
			// still have a server.
			monitor.startMonitor("down");
		} finally {
			server.restart();
		}
		
		monitor.startMonitor("down");
		create("/bmg/down/d1");
		assertEquals("d1", nextHanded());
		// Only one "d1" may arrive, so the attempt made while the server was down must not leave a
		// second watch.
		assertNothingHanded();
		monitor.refreshMonitor();
		create("/bmg/down/d2");
		assertNothingHanded();
	}
	
	@Test
	public void refreshMonitorDropsWatchesUntilStartedAgain() throws Exception
	{
		create("/bmg/refresh");
		monitor.startMonitor("refresh");
		monitor.refreshMonitor();
		
		create("/bmg/refresh/r1");
		assertNothingHanded();
		monitor.startMonitor("refresh");
		create("/bmg/refresh/r2");
		assertEquals("r2", nextHanded());
	}
	
	@Test
	public void reStartMonitorHandsOverEachChangeOnce() throws Exception
	{
		create("/bmg/restart");
		monitor.startMonitor("restart");
		monitor.reStartMonitor();
		
		create("/bmg/restart/s1");
		assertEquals("s1", nextHanded());
		assertNothingHanded();
	}
	
	@Test
	public void lostSessionRebuildsClientAndKeepsWatching() throws Exception
	{
		create("/bmg/lost");
		monitor.startMonitor("lost");
		CuratorFramework lostClient = BmgZKFactory.getInstance().getZkClient();
		
		// Feeds LOST straight to a listener, simulating session loss without stopping the server.
		// A latch of zero is used because nothing waits on it.
		new ZkConnectionListener(new CountDownLatch(0)).stateChanged(lostClient, ConnectionState.LOST);
		assertNotSame(lostClient, BmgZKFactory.getInstance().getZkClient());
		create("/bmg/lost/l1");
		assertEquals("l1", nextHanded());
		
		// Lost again with nothing watched: a node started afterwards watches through the new client.
		monitor.refreshMonitor();
		// A second loss while nothing is watched; the start that follows must use the rebuilt
		// client.
		new ZkConnectionListener(new CountDownLatch(0)).stateChanged(BmgZKFactory.getInstance().getZkClient(), ConnectionState.LOST);
		monitor.startMonitor("lost");
		create("/bmg/lost/l2");
		assertEquals("l2", nextHanded());
	}
	
	@Test
	public void handlerThatCannotBeCreatedGivesNone()
	{
		// Names a class that doesn't exist, so getZkClientSV logs the failure and returns null.
		// The finally restores Recorder for the other cases.
		System.setProperty("bmg.zk.clientSV", "com.ai.bmg.zk.NoSuchHandler");
		
		try {
			assertNull(BmgZKConfig.getZkClientSV());
		} finally {
			System.setProperty("bmg.zk.clientSV", Recorder.class.getName());
		}
	}
}
