/*
 * Lists every online device of the current network as targets for the shared targets screen, and
 * keeps a per-id cache of views looked up in the fragment's view.
 */
package com.oe.platform.android.styles.sim;

import android.view.View;

import com.oe.platform.android.entity.Target;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;


/**
 * [设备列表界面]
 */
public final class DeviceListFragment extends SimTargetsFragment {
	/**
	 * Keyed by view id; findCachedView creates it lazily and onDestroyView empties it, so views
	 * from a destroyed hierarchy are not returned.
	 */
	private HashMap viewCache;

	@Override
	public Target.Type getTargetType()
	{
		return Target.Type.TYPE_DEVICE;
	}

	@Override
	public void clearViewCache()
	{
		if (viewCache!= null)
		{
			viewCache.clear();
		}
	}

	@Override
	public View findCachedView(int id)
	{
		if (viewCache == null)
		{
			viewCache = new HashMap();
		}
		View view = ((View) viewCache.get(id));
		if (view == null)
		{
			View root;
			// Without a root view nothing is cached and null is returned, so a later call looks
			// again.
			if ((root = getView())== null)
			{
				view = null;
			}
			else
			{
				view = root.findViewById(id);
				// A miss is stored even when findViewById returns null; get then yields null
				// again, so the next call repeats the lookup.
				viewCache.put(id, view);
			}
		}
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		clearViewCache();
	}

	public ArrayList<Target> reloadTargets()
	{
		ArrayList<Target> targets = new ArrayList();
		// Returns an empty list when no network is available or the network reports no online
		// devices.
		if (network == null)
		{
			network = getNetwork();
		}
		GlobalNetwork network = this.network;
		if (network != null)
		{
			List devices;
			if ((devices = network.listOnlineDevices())!= null)
			{
				Iterator iterator = devices.iterator();
				while (iterator.hasNext())
				{
					DeviceTimers.Device device = (DeviceTimers.Device)iterator.next();
					targets.add(new Target(device));
				}
			}
		}
		return targets;
	}

	@Override
	public List loadTargets()
	{
		return reloadTargets();
	}




}
