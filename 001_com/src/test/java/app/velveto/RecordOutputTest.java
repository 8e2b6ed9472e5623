package app.velveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;
import velveto.MediaRecorderWrapper;

/** Where a recording goes, when it can't be made, and the rates a recorder is given before it starts. */
@RunWith(RobolectricTestRunner.class)
public class RecordOutputTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRecordFileKeepsItsPathAndGetsItsFolder() throws Exception {
        File file = new File(folder.getRoot(), "receiver_record_file/20240101120000_d1_s1.mp4");
        RecorderConfig.OutputFormat output = AbstractFrameMuxer.getOutputFormat(context, file.getPath());
        assertEquals(file, output.getFile());
        assertNull(output.getFd());
        assertTrue(file.getParentFile().isDirectory());
    }

    @Test
    public void autoRecordFilesGoToTheSharedDocumentsFolderFromAndroid11() throws Exception {
        File file = new File(folder.getRoot(), "auto_record/20240101120000_d1_s1.mp4");
        RecorderConfig.OutputFormat output = AbstractFrameMuxer.getOutputFormat(context, file.getPath());
        assertEquals(new File(FileUtils.commonDocumentDirPath("auto_record"), file.getName()), output.getFile());
    }

    @Test(expected = RecorderConfig.MuxerException.class)
    public void aFolderThatCannotBeMadeIsAMuxerError() throws Exception {
        File notAFolder = folder.newFile("receiver_record_file");
        AbstractFrameMuxer.getOutputFormat(context, new File(notAFolder, "2024/a.mp4").getPath());
    }

    @Test
    public void ratesBelowTheDefaultsAreRaisedAndHigherOnesKept() throws Exception {
        // FramePlayer hands the stream's rates to the h/w recorder, then resets them
        MediaRecorderWrapper hw = new MediaRecorderWrapper.Builder(context, null, "mp4").create()
                .setFrameRate(10).setVideoBitRate(2000000).setAudioBitRate(0)
                .resetDefaultAVValue();
        // the s/w recorder does the same in prepare()
        SoftwareRecorder sw = new SoftwareRecorder(context);
        sw.prepare(new File(folder.getRoot(), "a.mp4").getPath(), false, false, 0, 0, 10, 2000000, 44100, 0, 1);

        for (int[] rates : new int[][]{{hw.getFrameRate(), hw.getVideoBitRate(), hw.getAudioBitRate()},
                {sw.getFrameRate(), sw.getVideoBitRate(), sw.getAudioBitRate()}}) {
            assertEquals(RecorderConfig.DEFAULT_VIDEO_FORMAT.frameRate, rates[0]);
            assertEquals(2000000, rates[1]);
            assertEquals(RecorderConfig.DEFAULT_AUDIO_FORMAT.bitRate, rates[2]);
        }
    }
}
