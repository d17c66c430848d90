/*
 * Tracks open activities so they can be closed together: one main activity is held apart, plus an
 * ordered list of others that can be capped and finished all at once or all but one. The finish
 * calls are made here, so callers register activities with addTaskStack and unregister them with
 * removeTaskStack.
 */
package com.melvidex.sunlib.Manager;

import android.support.v4.app.FragmentActivity;

import com.melvidex.sunlib.Log.Log;

import java.util.ArrayList;

public class TaskManager 
{
	/**
	 * -1 means no cap; any other value limits the list size in addTaskStack.
	 */
	public static int MAX_TASK_COUNT = -1;
	
	public ArrayList<FragmentActivity> mArrActivityList = new ArrayList<FragmentActivity>();
	public FragmentActivity mMainActivity;
	
	public TaskManager()
	{
	}

	public void addMainTask(FragmentActivity _task)
	{
		mMainActivity = _task;
	}
	
	public void removeMainTask()
	{
		mMainActivity = null;
	}
	
	public void addTaskStack(FragmentActivity _task)
	{
		if(MAX_TASK_COUNT != -1) {
			if(mArrActivityList.size() >= MAX_TASK_COUNT) {
				// Trims so the new entry fits: with a cap of 3 and 3 entries, 3 - 3 + 1 = 1 entry
				// is removed before adding, leaving 3.
				int removeCount = mArrActivityList.size() - MAX_TASK_COUNT + 1;
				removeTaskStackCount(removeCount);
			}
		}
		
		mArrActivityList.add(_task);
		Log.w("sunLog", "[AddTaskStack] task count : " + mArrActivityList.size());
	}
	
	public void removeTaskStack(FragmentActivity _task)
	{
		mArrActivityList.remove(_task);
		Log.w("sunLog", "[removeTask] task count : " + mArrActivityList.size());
	}
	
	public void removeTaskStackCount(int removeCount)
	{
		for(int i=0; i<removeCount; i++) {
			FragmentActivity _task = mArrActivityList.remove(1); // the entry at index 0 is kept
			_task.finish();
		}
	}
	
	public void clearTaskStack(boolean isClearMain)
	{
		// clear task 
		for(int i=mArrActivityList.size()-1; i>=0; i--) {
			mArrActivityList.get(i).finish();
		}
		mArrActivityList.clear();
		
		// 현재 task 
		if(isClearMain && mMainActivity != null) {
			mMainActivity.finish();
		}
	}
	
	public void clearTaskStackOthers(FragmentActivity _task)
	{
		for(int i=mArrActivityList.size()-1; i>=0; i--) {
			FragmentActivity activity = mArrActivityList.get(i);
			// Compared by reference: the kept activity is not finished, and it is added back after
			// the list is cleared.
			if(activity != _task) {
				mArrActivityList.get(i).finish();
			}
		}
		mArrActivityList.clear();
		
		addTaskStack(_task);
		Log.w("sunLog", "[ClearTaskOthers] task count : " + mArrActivityList.size());
	}
}
