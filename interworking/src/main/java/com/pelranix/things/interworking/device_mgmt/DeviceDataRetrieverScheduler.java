/*
 * Runs the source-to-mapper write on one dedicated scheduler thread: start begins the repeating
 * task and stop ends it.
 */
package com.pelranix.things.interworking.device_mgmt;

import com.pelranix.things.interworking.device_mgmt.resource.DeviceResourceMapper;
import com.pelranix.things.interworking.device_mgmt.source.DeviceDataSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the device data of the source every period (ms), the first time at once.
 */
public class DeviceDataRetrieverScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDataRetrieverScheduler.class);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final DeviceDataSource source;
    private final DeviceResourceMapper resourceMapper;
    private final Long period;

    public DeviceDataRetrieverScheduler(DeviceDataSource source, DeviceResourceMapper resourceMapper, Long period) {
        this.source = source;
        this.resourceMapper = resourceMapper;
        this.period = period;
    }

    public void start() {
        // Fixed rate with delay 0: with period 100 the runs start at 0, 100 and 200 ms. A run
        // longer than the period delays the next one rather than overlapping it.
        executor.scheduleAtFixedRate(() -> {
            try {
                resourceMapper.write(source.getDeviceData());
            } catch (Exception e) {
                LOGGER.warn("Cannot write device data", e);
            }
        }, 0, period, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // Interrupts a run in progress; the executor cannot be started again, so start after stop
        // is rejected.
        executor.shutdownNow();
    }
}
