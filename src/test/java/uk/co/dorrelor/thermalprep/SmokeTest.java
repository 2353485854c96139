package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void res() throws Exception {
    var c = RuntimeEnvironment.getApplication();
    assertNotNull(c.getDrawable(R.drawable.ic_printer));
    assertEquals("AppTheme", c.getResources().getResourceEntryName(R.style.AppTheme));
    assertEquals("Theme.PlayCore.Transparent", c.getResources().getResourceEntryName(com.google.android.play.corecommon.R.style.Theme_PlayCore_Transparent));
    c.getAssets().open("index.html").close();
    System.out.println("pkg " + c.getPackageName() + " " + android.os.Build.VERSION.SDK_INT);
  }
}
