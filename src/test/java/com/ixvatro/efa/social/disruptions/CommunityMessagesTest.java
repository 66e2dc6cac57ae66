/*
 * Posts the community messages to stub servers and reads each answer with its message class's
 * parser, and also checks some parsers directly on empty or hand-written replies. post sends a
 * JSON body to the configured base URL, parses the answer inside the listener callback and passes
 * the result to the waiting test through a queue. The main test runs register, create, rate, list
 * and report abuse in that order, and the later messages reuse the report ID that creation
 * returned.
 */
package com.ixvatro.efa.social.disruptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixvatro.MdvCompanion.MdvAppConfig;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateRatingResponse;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.GetReportDetailsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.RegisterUserIdResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.data.ReportAbuseResponse;
import com.ixvatro.efa.social.disruptions.messages.CreateRatingMessage;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.efa.social.disruptions.messages.GetReportDetailsMessage;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.social.disruptions.messages.RegisterUserIdMessage;
import com.ixvatro.efa.social.disruptions.messages.ReportAbuseMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import replacement.StubServers;

/**
 * The community messages, posted as the app posts them to the base MdvAppConfig names and read
 * back by their own parsers: register, report, rate, list the reports, report abuse.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityMessagesTest {

    /**
     * Lets a message class's static parseResponse be passed as a method reference or lambda.
     */
    interface Parser {
        Object parse(InputStream in) throws IOException;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void withdrawTheReport() {
        replacement.efa.Community.withdrawReports();
    }

    /** Posts the message and parses the answer while its stream is open. */
    @SuppressWarnings("unchecked")
    private static <T> T post(String path, JSONObject json, final Parser parser) throws Exception {
        // The queue lets the test wait for the listener: it receives the parsed object, the text
        // "aborted" with the return code, or the IOException thrown by the parser.
        final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + path;
        HttpPostRequest.request(url, json.toString().getBytes(), new IHttpListener() {
            @Override
            public void onAborted(HttpRequest request) {
                answers.add("aborted " + request.getReturnCode());
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            @Override
            public void onResponseReceived(HttpRequest request) {
                try {
                    // Only IOException is caught, so any other exception from the parser puts
                    // nothing in the queue from here, and post then fails with "no answer" after
                    // the wait.
                    answers.add(parser.parse(request.getInputStream()));
                } catch (IOException e) {
                    answers.add(e);
                }
            }
        });
        // Waits at most 20 seconds, and null means no callback arrived in that time.
        Object answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        // The cast is unchecked, so an abort text or an IOException reaches the caller's
        // assignment and fails there with a ClassCastException.
        return (T) answer;
    }

    @Test
    public void aReportIsCreatedRatedListedAndReportedForAbuse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The config, context and profile manager are set inside this test, since post reads the
        // base URL from AppConfig and registration changes the profile.
        AppConfig.init(new MdvAppConfig() { });
        GlobalDataManager.getInstance().setContext(context);
        ProfileManager.getInstance(context);

        RegisterUserIdResponse registered = post("/registerUserId", RegisterUserIdMessage.createJson("user-1"),
                RegisterUserIdMessage::parseResponse);
        assertEquals(0, registered.getErrorCode());
        // A successful registration is expected to leave the profile with one permit.
        assertEquals(1, ProfileManager.getInstance().getMobileCommunityPermits());

        // The Data of each reference is itself a JSON text, kept as a string.
        Reference stop = new Reference("Stop", "{\"Name\":\"Hauptbahnhof\",\"ID\":\"60000001\",\"Coords\":\"1719005:6046941::\"}");
        Reference line = new Reference("Line", "{\"Name\":\"30\",\"MOT\":5,\"Towards\":\"Nordfriedhof\"}");
        CreateReportResponse created = post("/createReport/",
                CreateReportMessage.createJson("HEAVILY_DELAYED", Arrays.asList(stop, line), "user-1", true),
                CreateReportMessage::parseResponse);
        assertEquals(0, created.getErrorCode());

        CreateRatingResponse rated = post("/createRating/",
                CreateRatingMessage.createJson(0.0f, "", created.getReportId(), "user-1", true), CreateRatingMessage::parseResponse);
        assertEquals(0, rated.getErrorCode());

        // the server also lists the reports that earlier tests sent
        Report report = post("/showReports/", GetReportsMessage.createJson("user-1", true),
                in -> GetReportsMessage.parseResponse(in).getReportList().stream()
                        .filter(r -> r.getId() == created.getReportId()).findFirst().get());
        // report is the entry picked out of the list by the ID from createReport; if no entry has
        // that ID, get throws inside the listener and post ends with "no answer".
        assertEquals("HEAVILY_DELAYED", report.getContent());
        assertTrue(report.isCreator());
        // The creator's report counts as 1, the rating as 0.
        assertEquals(0.5f, report.getLiability(), 0.001f);
        assertEquals("Hauptbahnhof", report.getReferencedStops().get(0).getName());
        // The line reference was sent with name 30 and towards Nordfriedhof, and both values have
        // to match.
        assertTrue(report.isLineConcerned("30", "Nordfriedhof"));

        ReportAbuseResponse abuse = post("/reportAbuse/", ReportAbuseMessage.createJson("user-1", created.getReportId()),
                ReportAbuseMessage::parseResponse);
        assertEquals(0, abuse.getErrorCode());
    }

    @Test
    public void anEmptyReplyToCreatingAReportIsAFailure() throws Exception {
        // Parsed on a thread of its own, so a parse that never ends fails this test only.
        FutureTask<CreateReportResponse> parse = new FutureTask<CreateReportResponse>(
                () -> CreateReportMessage.parseResponse(new ByteArrayInputStream(new byte[0])));
        // A daemon thread does not keep the JVM alive if the parse never returns.
        Thread parser = new Thread(parse);
        parser.setDaemon(true);
        parser.start();
        try {
            // A timeout throws TimeoutException, which is not caught, so the test errors after 20
            // seconds.
            parse.get(20, TimeUnit.SECONDS);
            // fail throws an AssertionError, which the catch below does not take.
            fail("an empty reply was read as a created report");
        } catch (ExecutionException e) {
            // the report screen shows that creating the report failed
            assertTrue(e.getCause().toString(), e.getCause() instanceof IOException);
        }
    }

    @Test
    public void anEmptyReplyToARatingIsAFailure() {
        try {
            // This parse runs on the test thread without a time limit, unlike the creation test.
            CreateRatingMessage.parseResponse(new ByteArrayInputStream(new byte[0]));
            fail("an empty reply was read as a sent rating");
        } catch (IOException expected) {
            // the list shows that the rating failed
        }
    }

    private static GetReportDetailsResponse details(String json) throws IOException {
        return GetReportDetailsMessage.parseResponse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void theReferencesOfAReportAreReadWithItsDetails() throws IOException {
        // In the Java source \\\" becomes \" in the JSON text, so each Data value is a JSON string
        // whose content is the inner object.
        GetReportDetailsResponse details = details("{\"Content\":\"HEAVILY_DELAYED\",\"References\":["
                + "{\"Type\":\"Stop\",\"Data\":\"{\\\"ID\\\":\\\"60000001\\\"}\"},"
                + "{\"Type\":\"Line\",\"Data\":\"{\\\"Name\\\":\\\"30\\\"}\"}],\"Code\":0,\"Error\":\"\"}");
        assertEquals(Arrays.asList(new Reference("Stop", "{\"ID\":\"60000001\"}"), new Reference("Line", "{\"Name\":\"30\"}")),
                details.getReferencesList());
    }

    @Test
    public void aReportWithoutReferencesHasTheDetailsThatFollowThem() throws IOException {
        // The empty References array comes before Creator and CreatorName, so these values show
        // that reading went on after it.
        GetReportDetailsResponse details = details("{\"Content\":\"CANCELED\",\"References\":[],\"Creator\":true,"
                + "\"CreatorName\":\"user-1\",\"Code\":0,\"Error\":\"\"}");
        assertTrue(details.getReferencesList().isEmpty());
        assertTrue(details.isCreator());
        assertEquals("user-1", details.getCreatorName());
    }
}
