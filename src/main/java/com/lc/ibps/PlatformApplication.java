/*
 * Boots the platform service with discovery, Feign clients and Hystrix enabled, and loads its
 * beans from conf/ibps-context.xml in place of the excluded JDBC and Mongo auto-configuration. The
 * ext() hook then schedules a recurring API import on one daemon thread, handing each cycle to
 * AutoService.autoImportApi in NORMAL mode.
 */
package com.lc.ibps;

import com.lc.ibps.auth.constants.ApiImportType;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.bootstrap.AbstractBasicCommandLineRunner;
import com.lc.ibps.cloud.bootstrap.IbpsApplication;
import com.lc.ibps.platform.service.AutoService;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.env.Environment;

@EnableDiscoveryClient
@EnableFeignClients
@EnableHystrix
@SpringBootApplication
@ServletComponentScan
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@ImportResource(locations = {"classpath:conf/ibps-context.xml"})
public class PlatformApplication extends AbstractBasicCommandLineRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformApplication.class);

    @Autowired
    private Environment env;

    @Resource
    private AutoService autoService;

    // Startup failures are logged rather than rethrown, so no exception propagates out of main.
    public static void main(String[] args) throws IOException {
        try {
            IbpsApplication.run(PlatformApplication.class, args);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    protected void ext() {
        // The scheduler is started unless auto.import.api.open is set to false; a missing property
        // counts as true.
        boolean isOpen = EnvUtil.getProperty(env, "auto.import.api.open", Boolean.class, true);
        if (isOpen) {
            // 设置守护线程
            ThreadFactory threadFactory = new ThreadFactory() {
                private final AtomicLong threadNumber = new AtomicLong(1);

                @Override
                public Thread newThread(Runnable r) {
                    // Each created thread gets its own group named AutoService, so the first
                    // thread is named AutoService-1.
                    ThreadGroup group = new ThreadGroup("AutoService");
                    Thread thread = new Thread(group, r, group.getName() + "-" + threadNumber.getAndIncrement());
                    // Daemon status keeps this background import from holding the JVM open at
                    // shutdown.
                    thread.setDaemon(true);

                    if (thread.getPriority() != Thread.NORM_PRIORITY) {
                        thread.setPriority(Thread.NORM_PRIORITY);
                    }

                    return thread;
                }
            };

            // The interval is in minutes; the default 8 * 60 gives 480 minutes, that is, one run
            // every eight hours.
            long period = EnvUtil.getProperty(env, "auto.import.api.interval", Long.class, 8 * 60L);
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, threadFactory);
            // With a fixed delay, the next run starts period minutes after the previous one
            // finishes, so runs never overlap; the first run starts five minutes after scheduling.
            pool.scheduleWithFixedDelay(() -> {
                // Catching every exception matters because a task that throws out of a scheduled
                // executor has all its later runs suppressed.
                try {
                    autoService.autoImportApi(ApiImportType.NORMAL.getValue());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }, 5, period, TimeUnit.MINUTES);
        }
    }
}
