package com.ws.up.base.services;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.Map;

/**
 * Running some tasks, each with its own interval.
 *
 */
final public class TaskManager implements ISaveRestore
{
	private static final String TAG = TaskManager.class.getSimpleName();
	// Do consume-heavy works here!
	private static final Runnable[] taskActions = {
			() -> CoreData.flushLogs(),		// task 0: flush logs
			() -> {  },								// task 1: stub
			() -> {  },								// task 2: stub
			() -> {  },								// task 3: stub
			() -> CoreData.getInstance().commLink.tick(6000L),		// task 4: sending heartbeat
			() -> {  },								// task 5: stub
			() -> {  },								// task 6: stub
			() -> idleTask()						// task 7: the last task, the idle task...
	};

	// Task intervals in milliseconds.
	// DO NOT modify the order as it's indexed!!!
	private static final Util.Throttle[] taskIntervals = {
			new Util.Throttle(180000L),	// 0: flush logs
			new Util.Throttle(180000L),	// 1: stub
			new Util.Throttle(180000L),	// 2: stub
			new Util.Throttle(180000L),	// 3: stub
			new Util.Throttle(180000L),	// 4: sending heartbeat
			new Util.Throttle(180000L),	// 5: stub
			new Util.Throttle(30000L),	// 6: stub
			new Util.Throttle(60000L),	// 7: the idle task...
	};

	private CoreData r = null;
	private boolean[] taskEnabled = {
			false,	// 0: flush logs
			false,	// 1: stub
			false,	// 2: stub
			false,	// 3: stub
			false,	// 4: heartbeat
			false,	// 5: stub
			false,	// 6: stub
			false,	// 7: the idle task...
	};

	public DoNotDisturbDetector dndDetector = new DoNotDisturbDetector(SysConfig.enableDoNotDisturb);

	public TaskManager(CoreData r)
	{
		// The three task tables are indexed together by the runner loop, so each must hold exactly
		// eight entries or runTask would go out of bounds.
		if (taskEnabled.length < 8
				|| 8 != taskActions.length
				|| 8 != taskIntervals.length)
			throw new Error("taskComp.length MUST == MAX_TASK_TYPE");

		if (null == r)
			throw new IllegalArgumentException("TaskManager must init with a valid CoreData");

		this.r = r;
	}

	private final Runnable taskRunner = () -> {
		// isFirstLaunch is forced to true just before it is read, so this check always passes and
		// all eight tasks are offered on every tick.
		if (ensureDoNotDisturbEnabled())
		{
			for (int i = 0; i < 8; ++i)
				runTask(i);
		}
	};

	/**
	 * A task is posted only when its throttle interval has elapsed. For example, with the runner
	 * ticking every 7 s, a 180 s task fires about once in 26 ticks. The result is always true.
	 */
	private boolean runTask(int taskIndex)
	{
		if (taskIntervals[taskIndex].check())
		{
			TaskScheduler.getExecutor().post(taskActions[taskIndex]);
		}
		return true;
	}

	private boolean ensureDoNotDisturbEnabled()
	{
		if (!r.sysConfig.isFirstLaunch())
			r.sysConfig.setFirstLaunch(true);

		return r.sysConfig.isFirstLaunch();
	}

	@Override
	public void save(Map<String, Object> out)
	{
		ISRUtil.saveValue(dndDetector, "doNotDisturb", out);
	}

	@Override
	public Object restore(Map<String, Object> in)
	{
		dndDetector = ISRUtil.restoreValue(dndDetector, "doNotDisturb", in);
		// The saved on/off state is overridden by the current SysConfig flag, so only the saved
		// clocks take effect.
		dndDetector.setOn(SysConfig.enableDoNotDisturb);

		return this;
	}

	public static void idleTask()
	{
	}

	private final Runnable heartbeatTask = () -> { r.networkManager.trySyncNetwork(6000L); };

	public void startHeartbeat()
	{
		TaskScheduler.getScheduler().cancel(heartbeatTask);
		// The heartbeat period is 3 s once more than 15 s have passed since
		// CoreData.startTimeMillis, and 15 s before that. The first run is after 20 s.
		TaskScheduler.getScheduler().schedule(
				heartbeatTask
				, 20000L
				, Math.abs(System.currentTimeMillis() - CoreData.startTimeMillis) > 15000L ? 3000L : 15000L	// For initialization...
		);
	}

	public void stopHeartbeat() { TaskScheduler.getScheduler().cancel(heartbeatTask); }

	private final Runnable reportTask = new Runnable() {
		Util.Throttle throttle = new Util.Throttle(5 * 60000L);
		@Override
		public void run()
		{
			if (throttle.check())
			{
			}

			// The session refresh runs every minute whether or not the throttle has fired.
			r.commLink.scan(6000L);
		}
	};

	public void startTasks()
	{
		// Cancel before schedule so calling startTasks twice does not leave duplicate periodic
		// runs.
		TaskScheduler.getScheduler().cancel(reportTask);
		TaskScheduler.getScheduler().schedule(reportTask, 118000L, 60000L);

		TaskScheduler.getScheduler().cancel(taskRunner);
		TaskScheduler.getScheduler().schedule(taskRunner, 30000L, 7000L);
	}

	public void stopTasks() {
		TaskScheduler.getScheduler().cancel(reportTask);
		TaskScheduler.getScheduler().cancel(taskRunner);	// @semantics STOP
	}
}
