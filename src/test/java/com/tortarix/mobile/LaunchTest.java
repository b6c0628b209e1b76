/*
 * Robolectric tests: one launches the app through AppHarness and checks the launcher's icon,
 * values taken from info.json, the started backend service with an empty content store, and the
 * first stage's page load; the other feeds AppInitializer a mapper in which one class is no ISlot
 * and checks that only the real slot is inserted.
 */
package com.tortarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.processor.ContentCreateSlot;
import com.tortarix.mobile.event.AppInitializer;
import com.tortarix.mobile.event.EventBus;
import com.tortarix.mobile.event.ISlot;
import com.tortarix.mobile.notification.Config;
import com.tortarix.mobile.util.LanguageSupport;
import com.tortarix.mobile.view.StageActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsLauncherAppliesInfoAndOpensStartPage() throws Exception {
        TortarixMobile app = AppHarness.launch();

        // The content frame's first child is the launcher's own root layout, whose first child is
        // expected to be the icon.
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        ImageView icon = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        assertEquals("http://localhost:8090", ContentNode.site);
        assertEquals("http://localhost:8090", Config.getBaseURL());
        assertEquals("wx_tortarix_demo", app.getWxAppID());
        assertEquals("zh-cn", LanguageSupport.currentLanguage());

        // getNextStartedService takes the launch's service intent off the queue, which must name
        // BackendService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackendService.class.getName(), service.getComponent().getClassName());
        // The service and ContentNode.app only appear after main-looper work, so the test idles
        // until both exist before counting rows in the content database.
        AppHarness.idleUntil(() -> app.getBackendService() != null && ContentNode.app() != null, 5000);
        assertEquals(0, ContentNode.app().getDBHelper().getContentDao().countOf());

        StageActivity stage = AppHarness.topStageActivity();
        assertNotNull(stage);
        // The stage's web view must have loaded the start page from the stub server, the host plus
        // /index.html.
        assertTrue(AppHarness.loadedUrls(stage.getWebView()).contains("http://localhost:8090/index.html"));
    }

    @Test
    public void mapperEntryThatIsNoSlotIsSkipped() {
        List<ISlot> inserted = new ArrayList<>();
        LinkedHashMap<String, String> mapper = new LinkedHashMap<>();
        // java.lang.String is a real class that is no ISlot, so the init must skip it instead of
        // failing; LinkedHashMap keeps it ahead of the real slot.
        mapper.put("TortarixNetworkDown", "java.lang.String");
        mapper.put("TortarixContentCreate", ContentCreateSlot.class.getName());
        // This EventBus only records what is inserted, so the test can count the slots.
        new AppInitializer(new EventBus() {
            @Override
            public void insert(Integer msgId, ISlot slot) {
                inserted.add(slot);
            }
        }, mapper).init();
        assertTrue(inserted.size() == 1 && inserted.get(0) instanceof ContentCreateSlot);
    }
}
