package com.belnovel.mobile;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.BelnovelAPIServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class TmpMediaCheckTest {
    @Test public void media() throws Exception {
        BelnovelAPIServer server = new BelnovelAPIServer(0, "token");
        System.setProperty("belnovel.api.url", server.getURL());
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        APIClient client = new APIClient(new User("org", "user", "token"));
        APIClientTest.Answer a = new APIClientTest.Answer();
        client.postRecord(new Weight(), a);
        Weight w = (Weight) a.await().record;
        File f = File.createTempFile("img", ".jpg"); new FileOutputStream(f).write(new byte[]{1,2,3});
        APIClientTest.Answer b = new APIClientTest.Answer();
        client.uploadImage(w, f, b);
        b.await();
        System.out.println("MEDIA " + b.response.getCode() + " " + ((MediaServerResponse) b.response).getMedia() + " " + w.getMedia().length + " " + server.getRecords("org","user","weight"));
        server.stop();
    }
}
