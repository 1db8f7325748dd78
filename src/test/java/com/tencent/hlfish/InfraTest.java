package com.tencent.hlfish;
import static org.junit.Assert.*;
import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class InfraTest {
  @Test public void runs() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("com.tencent.hlfish", app.getPackageName());
    assertNotEquals(0, app.getResources().getIdentifier("app_name", "string", app.getPackageName()));
    Class.forName("android.support.v4.app.ActivityCompat");
  }
}
