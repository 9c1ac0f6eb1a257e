/*
 * Pulls the /v2/api-docs description from each instance of each service known to the Spring Cloud
 * DiscoveryClient and imports it through a single AuthAppApi object. Each instance is reached
 * directly by its host and port.
 */
package com.lc.ibps.platform.service;

import com.lc.ibps.auth.domain.AuthAppApi;
import com.lc.ibps.auth.repository.AuthAppApiRepository;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.cloud.util.MDCUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Service;

@Service
public class AutoService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private AuthAppApiRepository authAppApiRepository;

    @Autowired(required = false)
    private DiscoveryClient discoveryClient;

    public void autoImportApi(String mode) {
        // The MDC is cleared before the defaults are applied, so values left on a reused thread do
        // not leak into these log lines.
        LogUtil.setMDC(null);
        MDCUtil.setDefaultMDC();

        AuthAppApi authAppApi = authAppApiRepository.newInstance();

        List<String> services = discoveryClient.getServices();
        List<ServiceInstance> instances = null;

        StringBuilder urlBuilder = new StringBuilder();
        Map<String, Integer> record = new HashMap<>();
        // Every import request carries the header X-Authorization-inner with value Y.
        BasicHeader header = new BasicHeader("X-Authorization-inner", "Y");
        for (String service : services) {
            // Only a repeated name in the services list is skipped here; a success does not stop
            // later instances of the same service from being imported.
            if (record.containsKey(service)) {
                continue;
            }

            instances = discoveryClient.getInstances(service);
            for (ServiceInstance instance : instances) {
                urlBuilder.setLength(0);
                urlBuilder.append("http://").append(instance.getHost()).append(":").append(instance.getPort()).append("/v2/api-docs");
                LogUtil.info(logger, "Import {} api from url ==> {}", service, urlBuilder.toString());

                try {
                    authAppApi.importApi(urlBuilder.toString(), mode, header);
                    record.put(service, 0);
                } catch (Exception e) {
                    LogUtil.error(logger, e, "Import api error");
                }
            }
        }
    }
}
