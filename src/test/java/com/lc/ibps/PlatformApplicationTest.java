/*
 * Tests API auto-import against an in-memory H2 database. A local HTTP stub serves a Swagger
 * document and is registered as an order-service discovery instance next to a dead one. The tests
 * check the stored rows, the background import thread and how the scheduled task handles a
 * failure.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.*;

import com.lc.ibps.auth.constants.ApiImportType;
import com.lc.ibps.platform.service.AutoService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = {"auto.import.api.open=false", "spring.datasource.url=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1"})
class PlatformApplicationTest {
    // JSON fragment spliced into the served paths object. It is static and mutable, so an appended
    // entry must start with a comma and persists for later requests.
    private static String paths = "\"/a\":{\"get\":{\"summary\":\"A\"},\"post\":{}},\"/b\":{\"parameters\":[],\"delete\":{}}";

    private static HttpServer server;

    @Resource
    private AutoService autoService;

    @Resource
    private JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void instances(DynamicPropertyRegistry registry) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v2/api-docs", exchange -> {
            byte[] doc = ("{\"swagger\":\"2.0\",\"paths\":{" + paths + "}}").getBytes(StandardCharsets.UTF_8);
            // Answers 401 unless X-Authorization-inner equals Y, so rows appear only if the import
            // sends that header.
            exchange.sendResponseHeaders("Y".equals(exchange.getRequestHeaders().getFirst("X-Authorization-inner")) ? 200 : 401, doc.length);
            exchange.getResponseBody().write(doc);
            exchange.close();
        });
        server.start();
        // Nothing listens on port 1, so the import must get past that dead instance. The stub's
        // ephemeral port is read lazily, after start.
        registry.add("spring.cloud.discovery.client.simple.instances.order-service[0].uri", () -> "http://localhost:1");
        registry.add("spring.cloud.discovery.client.simple.instances.order-service[1].uri",
                () -> "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void importsEachNewApiOnceDespiteDeadInstance() {
        autoService.autoImportApi(ApiImportType.NORMAL.getValue());
        // The second run serves /a and /b again plus /c, so only /c PUT should be added.
        paths += ",\"/c\":{\"put\":{\"summary\":\"C\"}}";
        autoService.autoImportApi(ApiImportType.NORMAL.getValue());
        assertEquals("[/a GET A, /a POST null, /b DELETE null, /c PUT C]", jdbcTemplate.queryForList(
                "SELECT PATH || ' ' || METHOD || ' ' || COALESCE(SUMMARY, 'null') FROM IBPS_AUTH_APP_API ORDER BY PATH, METHOD",
                String.class).toString());
    }

    @Test
    void startSchedulesImportOnlyWhenOpen() throws Exception {
        assertEquals(0, importThreads());
        // Starts a separate application on its own H2 database, without the test's open=false
        // property, and expects exactly one AutoService- thread.
        PlatformApplication.main(new String[] {"--server.port=0", "--spring.datasource.url=jdbc:h2:mem:start;DB_CLOSE_DELAY=-1"});
        assertEquals(1, importThreads());
    }

    @Test
    void scheduledImportSurvivesFailedRun() {
        PlatformApplication app = new PlatformApplication();
        AutoService failing = mock(AutoService.class);
        doThrow(IllegalStateException.class).when(failing).autoImportApi(ApiImportType.NORMAL.getValue());
        ReflectionTestUtils.setField(app, "env", new MockEnvironment());
        ReflectionTestUtils.setField(app, "autoService", failing);
        // Intercepts the executor that ext creates, so the scheduled task can be captured and run
        // directly.
        try (MockedConstruction<ScheduledThreadPoolExecutor> pools = mockConstruction(ScheduledThreadPoolExecutor.class)) {
            app.ext();
            ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
            // Expects a first run after 5 minutes, then 480 minutes between one run's end and the
            // next start.
            verify(pools.constructed().get(0)).scheduleWithFixedDelay(task.capture(), eq(5L), eq(480L), eq(TimeUnit.MINUTES));
            // Must not throw even though the service throws IllegalStateException.
            task.getValue().run();
        }
        verify(failing).autoImportApi(ApiImportType.NORMAL.getValue());
    }

    private static long importThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AutoService-")).count();
    }
}
