package jp.co.mitenex.odoritagirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.mitenex.odoritagirl.libs.ExternalStorageUtil;
import jp.co.mitenex.odoritagirl.libs.HashUtil;
import jp.co.mitenex.odoritagirl.libs.RunnableHttpDownloadRequest;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.Host;

/** The download confirm, download and install, voices, and the sound test page. */
public class VoiceDownloadTest extends AppTest {

    private File root() {
        return new File(ExternalStorageUtil.getExternalFilesDir(host.activity.getApplicationContext(), "resources"));
    }

    /**
     * Returns the page calls in order, with the 8-character "jsCall: " prefix removed.
     */
    private List<String> js() {
        return host.events.stream().filter(e -> e.startsWith("jsCall: ")).map(e -> e.substring(8)).collect(java.util.stream.Collectors.toList());
    }

    /**
     * On success it also waits for the voice map to hold 4 entries, because the map is loaded only
     * after endUnzipping is reported.
     */
    private void download(String end) {
        host.open("odori-download://");
        assertTrue(host.events.toString(), host.waitForEvent(end, 15000));
        if (end.equals("endUnzipping(1);")) {
            assertTrue(host.waitFor(() -> ((java.util.Map<?, ?>) Host.read(host.activity, "mVoicemap")).size() == 4, 3000));
        }
        host.pump(50);
    }

    @Test
    public void downloadTakesBothVersionsAndConfirmsAfterwards() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        host.open("odori-download-confirm://");
        assertTrue(host.waitForEvent("showDownloadConfirm(", 5000));
        // The confirm reports version 1 and the byte length of the archive built by
        // GameServer.voiceArchive(1, "voice").
        assertTrue(host.events.contains("jsCall: showDownloadConfirm(1, " + GameServer.voiceArchive(1, "voice").length + ");"));

        download("endUnzipping(1);");
        List<String> js = js();
        // Each of the three calls must be present. js.get(-1) throws if indexOf does not find one
        // of them.
        assertEquals(Arrays.asList("startDownloading();", "endDownloading(1);", "startUnzipping();"),
                Arrays.asList(js.get(js.indexOf("startDownloading();")), js.get(js.indexOf("endDownloading(1);")), js.get(js.indexOf("startUnzipping();"))));
        int last = -1;
        for (String call : js.subList(0, js.indexOf("endDownloading(1);"))) {
            if (!call.startsWith("setDownloadProgress(")) continue;
            // Removing every non-digit gives the percentage, so "setDownloadProgress(45);" becomes
            // 45. Progress must rise strictly and reach 100 before endDownloading.
            int progress = Integer.parseInt(call.replaceAll("\\D", ""));
            assertTrue(progress > last);
            last = progress;
        }
        assertEquals(100, last);
        // Versions 1 and 2 are both fetched. The folder and voice map are named by the MD5 hash of
        // "2" and of "voicemap", and the stored resource version becomes "2".
        assertEquals(Arrays.asList(1, 2), server.resourceUpdates);
        assertTrue(new File(root(), HashUtil.hash("MD5", "2")).isDirectory());
        assertTrue(new File(root(), HashUtil.hash("MD5", "voicemap")).isFile());
        assertEquals("2", host.activity.getSharedPreferences(host.activity._userDataKey, Context.MODE_PRIVATE).getString("resourceVersion", null));

        host.open("odori-download-confirm://");
        // Once everything is current, the confirm reports version 2 with size 0.
        assertTrue(host.waitForEvent("showDownloadConfirm(2, 0);", 5000));
    }

    private List<String> voices(String url) {
        host.open(url);
        host.pump(20);
        return host.players("mVoicePlayer");
    }

    @Test
    public void downloadedVoicesPlayByIdStopOnPageAndAfterRestart() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        download("endUnzipping(1);");
        assertEquals(Collections.singletonList("a01 id 1: STARTED looping"), voices("odori-sound://begin_voice?file=a01&id=1"));
        // Playing a voice must leave no _AUDIO_ file behind in the cache folder.
        assertEquals("no temporary audio file is left", 0, host.activity.getCacheDir().list((dir, name) -> name.startsWith("_AUDIO_")).length);
        assertEquals(Arrays.asList("a01 id 1: STARTED looping", "b01 id 2: STARTED"), voices("odori-sound://begin_voice?file=b01&id=2&loop_count=0"));
        assertEquals("b01 id 2: PAUSED", voices("odori-sound://pause_voice?file=b01&id=2").get(1));
        assertEquals("b01 id 2: STARTED", voices("odori-sound://resume_voice?file=b01&id=2").get(1));
        assertEquals("b01 id 2: STARTED", voices("odori-sound://rewind_voice?file=b01&id=2").get(1));
        assertEquals(Arrays.asList("a01 id 1: PAUSED looping", "b01 id 2: PAUSED"), voices("odori-sound://pause_all_voice"));
        assertEquals(Arrays.asList("a01 id 1: STARTED looping", "b01 id 2: STARTED"), voices("odori-sound://resume_all_voice"));
        assertEquals(Collections.singletonList("a01 id 1: STARTED looping"), voices("odori-sound://end_voice?file=b01&id=2"));
        assertEquals(Collections.emptyList(), voices("odori-sound://end_all_voice"));
        // A voice started just before a new page loads is stopped by that load.
        voices("odori-sound://begin_voice?file=a03&id=1");
        host.open("http://127.0.0.1:8400/next");
        host.pump(50);
        assertEquals(Collections.emptyList(), host.players("mVoicePlayer"));

        host.restart();
        // After the restart, the voice map is reloaded from disk and reaches 4 entries without a
        // new download.
        assertTrue(host.waitFor(() -> ((java.util.Map<?, ?>) Host.read(host.activity, "mVoicemap")).size() == 4, 5000));
        assertEquals(Collections.singletonList("b01 id 1: STARTED looping"), voices("odori-sound://begin_voice?file=b01&id=1"));
    }

    @Test
    public void soundTestPageListsVoicesBgmAndSe() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        download("endUnzipping(1);");
        host.open("http://127.0.0.1:8400/test/sound?x=1");
        String url = host.shadowWebView().getLastLoadedUrl();
        // The sound-test page URL gets the voice, bgm and se lists appended, followed by the
        // numeric part and is_now_mute.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8400/test/sound\\?x=1&voice=[ab0-9,]+&bgm=bgm01\\.ogg&se=se01\\.ogg&\\d+&is_now_mute=0"));
        assertEquals(Arrays.asList("a01", "a02", "a03", "b01"), Arrays.stream(url.replaceAll(".*voice=([^&]+).*", "$1").split(",")).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void archiveWithASubfolderPlaysItsVoices() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        root().mkdirs();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(GameServer.voiceArchive(1, "voice")));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root(), "voice.zip")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Moves every entry under voice/set/. readAllBytes reads only the current entry,
                // so each file is copied whole into its new place.
                out.putNextEntry(new ZipEntry(entry.getName().replace("voice/", "voice/set/")));
                out.write(in.readAllBytes());
            }
        }
        download("endUnzipping(1);");
        assertEquals(Collections.singletonList("a01 id 1: STARTED looping"), voices("odori-sound://begin_voice?file=a01&id=1"));
    }

    @Test(expected = FileNotFoundException.class)
    public void downloadToAFileThatCannotBeOpenedFailsWithThatError() throws Exception {
        // Runs without sign-in. The output file's parent folder "none" does not exist, so opening
        // the file fails, and run lets the FileNotFoundException through.
        serverUp(8400);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none/tmp.zip");
        new RunnableHttpDownloadRequest("http://127.0.0.1:8400/voice/1/ogg/voice.zip").setOutFile(out).run();
    }

    @Test
    public void serverDownDuringDownloadEndsDownloadingWithZero() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // With the server stopped after sign-in, the download ends with endDownloading(0).
        server.stop();
        download("endDownloading(0);");
    }

    /**
     * Writes a voice archive in which each given entry holds one byte.
     */
    private void archive(String name, ZipEntry... entries) throws Exception {
        root().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root(), name)))) {
            for (ZipEntry entry : entries) {
                zip.putNextEntry(entry);
                zip.write(1);
                zip.closeEntry();
            }
        }
    }

    @Test
    public void entryOutsideTheResourcesFolderIsRefused() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // "../escaped.txt" would resolve beside the resources folder. The unzip reports 0, nothing
        // is written outside, and the valid voice entry is not extracted either.
        archive("voice.zip", new ZipEntry("voice/a01.ogg.zip"), new ZipEntry("../escaped.txt"));
        download("endUnzipping(0);");
        assertFalse(new File(root().getParentFile(), "escaped.txt").exists());
        assertFalse(new File(root(), "voice").exists());
    }

    @Test
    public void fourFailedUnzipsAskToConfirmAgainAndDeleteTheArchive() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        root().mkdirs();
        java.nio.file.Files.write(new File(root(), "voice.zip").toPath(), "not a zip".getBytes("UTF-8"));
        // Events are cleared after each attempt so the next waitForEvent sees only that attempt's
        // result. The first three failed unzips report 0, and the fourth asks to confirm again and
        // deletes voice.zip.
        for (int i = 0; i < 3; i++) {
            download("endUnzipping(0);");
            host.events.clear();
        }
        download("unzipFailedReConfirm();");
        assertFalse(new File(root(), "voice.zip").exists());
    }

    @Test
    public void encryptedArchiveIsOpenedWithOption3() throws Exception {
        signedIn(Dev8400Activity.class, 8400);
        // Extracts the plain archive into the cache, then zips the voice folder again with
        // standard zip encryption, using getOption3 as the password.
        File plain = new File(host.activity.getCacheDir(), "plain.zip");
        java.nio.file.Files.write(plain.toPath(), GameServer.voiceArchive(1, "voice"));
        new net.lingala.zip4j.core.ZipFile(plain).extractAll(host.activity.getCacheDir().getPath());
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(MainActivity.getOption3());
        root().mkdirs();
        net.lingala.zip4j.core.ZipFile encrypted = new net.lingala.zip4j.core.ZipFile(new File(root(), "voice.zip"));
        encrypted.addFolder(new File(host.activity.getCacheDir(), "voice"), parameters);
        assertTrue(encrypted.isEncrypted());
        download("endUnzipping(1);");
        // The encrypted archive opens with that password: both versions are still fetched and the
        // voice plays.
        assertEquals(Arrays.asList(1, 2), server.resourceUpdates);
        assertEquals(host.events.toString(), Collections.singletonList("a01 id 1: STARTED looping"), voices("odori-sound://begin_voice?file=a01&id=1"));
    }
}
