package com.ws.up.base.comm;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ByteReader;
import com.ws.utils.TaskExecutor;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Manages Bluetooth mesh scanning and the mesh networks found by it.
 */
public class MeshManager extends CommManager2 {
    // Tag.
    private static final String TAG7 = MeshManager.class.getSimpleName();

    // Keeps scan results sorted by RSSI, strongest first.
    private final TreeSet<BleManager.BleScanResult> sortedResults = new TreeSet<>(new Comparator<BleManager.BleScanResult>() {
        @Override
        public int compare(BleManager.BleScanResult res1, BleManager.BleScanResult res2) {
            // Results with the same device compare as equal, so the TreeSet keeps only the first of
            // them. Different devices with the same RSSI are ordered by device hash and both kept.
            return (res1.device.equals(res2.device) ? 0 :
                    (res1.rssi != res2.rssi ? (res1.rssi < res2.rssi ? +1 : -1) :
                    (res1.device.hashCode() <= res2.device.hashCode() ? -1 : +1)));
        }
    });

    // BLE mesh scanner used by all {@link MeshNode}s.
    private BleManager scanner = null;

    // Mesh networks by route config.
    private Map<DeviceTimers.RouteConfig, MeshNode> meshes = new HashMap<>();
    // Peer links of this device node.
    private final Map<CommAddr, MeshConn> connections = new HashMap<>();

    public final CommNetworkDetectors.CommNetworkDetector eventHub = new CommNetworkDetectors.CommNetworkDetector(this);

    /**
     * Scan listener:
     * 1) stores mesh adverts sorted by RSSI in sortedResults;
     * 2) dispatches all scan results to the mesh nodes asynchronously.
     */
    BleManager.BleListener scanListener = new BleManager.BleListener() {
      // Lets at most one immediate flush through per 618 ms. The 300 ms poll catches the rest.
      private Util.Throttle throttle = new Util.Throttle(618L);
      private Util.PollTask poll = new Util.PollTask(-1L, 0L, 300L, new Runnable() {
        @Override
        public void run() { flushResults(); }
      });
      @Override
      public void onStart() {
        List<MeshNode> watched;
        synchronized (meshes) { watched = new ArrayList<>(meshes.values()); }
        for (MeshNode lan : watched) { lan.onScanStart(); }

        synchronized (sortedResults) { sortedResults.clear(); }
      }
      @Override
      public void onDeviceFound(final BleManager.BleScanResult result) {
        final BleManager.BleDevice device = result.device;
        final double rssi =  result.rssi;
        final byte[] advert = result.advertData;

        // Every result goes to every mesh node, including adverts without the mesh UUID.
        TaskScheduler.worker().execute(new Runnable() { @Override public void run() {
          List<MeshNode> watched;
          synchronized (meshes) { watched = new ArrayList<>(meshes.values()); }
          for (MeshNode mesh : watched) {
            if (null != mesh) { mesh.onScanResult(result); }
          }
        } });

        // Only mesh adverts are collected.
        if (result.containsUuid(61950)) {
          synchronized (sortedResults) {
            sortedResults.add(new BleManager.BleScanResult(device, advert, rssi));
          }
          // Publish immediately for closer devices...
          if (rssi >= -85.0 && throttle.allow()) { TaskScheduler.worker().execute(new Runnable() { @Override public void run() {
            flushResults(); } }); }
          poll.restart();
        }
      }
      @Override
      public synchronized void onChanged(BleManager device, int state, int errno) {
        switch (state) {
          // Scanner states map to manager states: 0 becomes 1, 1 becomes 3 and resets the manager,
          // 2 becomes 3, and 3 becomes 0 with a 12-second scan.
          case 0:
            MeshManager.this.updateState(1);
            break;
          case 1:
            MeshManager.this.updateState(3);
            MeshManager.this.reset();
            break;
          case 2:
            MeshManager.this.updateState(3);
            break;
          case 3:
            MeshManager.this.updateState(0);
            MeshManager.this.setTimeout(12000L);
            break;
          default: break;
        }
      }
      @Override
      public void isReady() {
        MeshManager.this.updateState(2);
      }
      @Override
      public void onError() { flushResults(); }
    };
    // Parse the mesh advert data of the scan results.
    boolean scanning = true;

    public MeshManager() {
        scanner = BleManager.getInstance();
        scanner.listeners.add(scanListener);
        // Syncs the manager state with the scanner's current state at construction.
        scanListener.onChanged(scanner, scanner.getState(), scanner.getState());
    }

    /**
     * Parses the collected mesh adverts and reports them to the mesh nodes.
     */
    private void flushResults() {
        // Holding the lock while iterating keeps onDeviceFound from changing the set mid-loop. The
        // set is cleared after one pass.
        synchronized (sortedResults) { for (BleManager.BleScanResult result : sortedResults) {
          int bitRate;
          byte[] ssid = new byte[8];
          if (scanning) {
            // Shorter manufacturer data cannot hold the fields read below.
            if (result.mfgLength < 13) {
              continue;
            }
            BufProcessor reader = new BufProcessor(result.advertData, result.mfgStart + 2);
            int version = ByteReader.toUnsignedByte(reader.readByte((byte) 0x1));
            if (version > 1) { continue; }
            ByteReader.toUnsignedByte(reader.readByte((byte) 0x0));
            ByteReader.toUnsignedShort(reader.readShort((short) 0x0));
            // Steps back over the short just read, so those two bytes begin the 8-byte ssid. Its
            // first two bytes are then overwritten.
            reader.skip(-2);
            reader.readBytes(ssid);
            ssid[0] = 0x01; ssid[1] = 0x00;
            int state = ByteReader.toUnsignedByte(reader.readByte((byte) 0x0));
            ByteReader.toUnsignedShort(reader.readShort((short) 0x0));
            // The top two bits of the state byte give the bit rate. A value of 0 skips this entry.
            bitRate = ((state & 0xc0) >> 6);
          } else {
            bitRate = 1;
          }
          final UniId id = new UniId.ShrunkUniId(ssid).toUniId();
          if (bitRate < 1) { continue; }
          final int finalBitRate = bitRate;
          TaskScheduler.worker().execute(new Runnable() {
              @Override
              public void run() {
                connListeners.each(listener -> listener.onStateChanged(new CommLan.UniIdInfo(id)));

                MeshNode.MeshEvent mesh = new MeshNode.MeshEvent(result.device, result.rssi, finalBitRate);
                mesh.uniId = id;
                List<MeshNode> watched;
                synchronized (meshes) { watched = new ArrayList<>(meshes.values()); }
                for (MeshNode wan : watched) {
                  // Closed meshes are removed from the map lazily, when an event reaches them.
                  if (wan.isClosed()) {
                    synchronized (meshes) { meshes.remove(wan.getConfig()); }
                    continue;
                  }
                  wan.onMeshEvent(mesh);
                }
              } });
          }
        sortedResults.clear(); }
    }

    @Override
    public CommNetworkDetectors.NetworkDetector getConfig() {
        return eventHub;
    }

    @Override
    public CommLink getLink(CommAddr target) {
        return findConnection(target);
    }

    @Override
    public CommLan getLan(UniId routeInfo) {
        MeshNode lan = findMesh(routeInfo);
        return lan;
    }

    public void setTimeout(long timeoutMs)  {
      eventHub.scanFor(timeoutMs);
    }

    /**
     * Removes the registered mesh with the uid of the config and closes it.
     * @return true if a mesh was removed.
     */
    @Override
    public boolean addLan(DeviceTimers.RouteConfig config) {
          // Despite its name, this unregisters and closes the mesh matching config.uniId. Closing
          // happens off the calling thread.
          MeshNode lan = getMesh(config);
          if (null != lan) {
              synchronized (meshes) {
                  DeviceTimers.RouteConfig old = null;
                  for (DeviceTimers.RouteConfig oldie : meshes.keySet()) {
                      if (oldie.lanId.equals(config.lanId)) { old = oldie; break; }
                  }
                  if (null != old) {
                      meshes.remove(old);
                      TaskExecutor worker = TaskScheduler.worker();
                      worker.execute(MeshTeardownTask.create(lan));
                      return true;
                  }
              }
          }
        return false;
    }

    /**
     * Finds the mesh network of the uid.
     * @param uid of addressed mesh network;
     * @return found mesh or null.
     */
    public MeshNode findMesh(UniId uid) {
        synchronized (meshes) {
            for (DeviceTimers.RouteConfig route : meshes.keySet()) {
                // Returns the first route with a matching uid. Routes are stored in a HashMap, so
                // the iteration order is unspecified.
                if (route.lanId.equals(uid)) { return meshes.get(route); }
            }
        }
        return null;
    }

    @Override
    public CommLink findLink(CommAddr addr) {
        CommLink link = ensureConnection(addr);
        return link;
    }

    @Override
    public MeshNode createLan(DeviceTimers.RouteConfig config) {
        MeshNode mesh = null;
        if (config.getExtInfo() instanceof DeviceTimers.MeshRoute) {
            mesh = new MeshNode(this, config);
            // Add the new mesh lan route to lan route map.
            synchronized (meshes) { meshes.put(config, mesh); }
        }
        return mesh;
    }

    @Override
    protected void updateState(int newState) {
        if (newState != getState()) {
            // Any state other than 0 notifies every mesh with event 6 before the state change is
            // recorded.
            if (0 != newState) {
                List<MeshNode> watched;
                synchronized (meshes) { watched = new ArrayList<>(meshes.values()); }
                for (MeshNode mesh : watched) {
                  mesh.setState(6);
                }
            }
            super.updateState(newState);
        }
  }

    public void forwardTimeout(long timeout) {
        if (isEnabled()) {
            if (null != scanner) { scanner.scanFor(timeout); }
        }
    }

    /**
     * Finds the link for provided connection address.
     * @param addr - Peer address of requested link.
     * @return MeshConn entry, if found, or 'null' otherwise.
     */
    public MeshConn findConnection(CommAddr addr) {
        MeshNode lan = findMesh(addr.getLanId());
        return null != lan ? lan.getConn(addr): null;
    }

    public MeshNode getMesh(DeviceTimers.RouteConfig config) {
        MeshNode found = null;
        if (config.getExtInfo() instanceof DeviceTimers.MeshRoute) {
            found = meshes.get(config);
        }
        return found;
    }

    @Override
    protected boolean isEnabled() {
        boolean enabled = true;
        if (0 != getState()) {
            // In state 3 this tries to re-initialise the adapter and then checks the state again.
            if (3 == getState() && null != scanner) { scanner.initAdapter(); }
            if (0 != getState()) { enabled = false; }
        }
        return enabled;
    }

    /**
     * Passes the timeout to all meshes.
     *
     * @param timeoutMs timeout for each mesh.
     * @return always true.
     */
    public boolean broadcastTimeout(long timeoutMs) {
        List<MeshNode> broadcast; synchronized (meshes) { broadcast = new LinkedList<>(meshes.values()); }
        for (MeshNode mesh : broadcast) {
            mesh.setTimeout(timeoutMs);
        }
        return true;
    }

    public MeshConn ensureConnection(CommAddr addr) {
        if (null != addr) {
            MeshNode lan = findMesh(addr.getLanId());
            if (null != lan) { lan.connect(addr); }
        }
        return findConnection(addr);
    }

    public void notifyDisconnected() {
      updateState(3);
    }

    public void stopScan() {
        if (isEnabled() && null != scanner) { scanner.stopScan(); }
    }

    public boolean refreshMeshes() {
        List<MeshNode> refreshing;
        synchronized (meshes) { refreshing = new LinkedList<>(meshes.values()); }
        for (MeshNode mesh : refreshing) { mesh.refresh(); }
      return true;
    }

    public void reset() {
        synchronized (sortedResults) { sortedResults.clear(); }

        // The maps are copied and cleared under lock, and then closed outside it, so callbacks
        // during close cannot deadlock.
        List<MeshNode> watched; synchronized (meshes) { watched = new ArrayList<>(meshes.values()); meshes.clear(); }
        for (MeshNode wan : watched) {
            wan.close();
        }

        List<MeshConn> toClose;
        synchronized (connections) {
            toClose = new ArrayList<>(connections.values());
            connections.clear();
        }
        for (MeshConn link : toClose) { link.disconnect(); }
    }

}
