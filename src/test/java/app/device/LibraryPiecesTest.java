/*
 * Checks helpers of PlatformUtils and nearby classes under Robolectric with native graphics, so
 * bitmaps are really encoded and decoded. Each test builds small inputs in place, calls the helper
 * and compares the output with values traced by hand. The checks cover image sizes after EXIF
 * rotation, subtitle segments, coroutine states, forwarded outcomes, split lines and metadata
 * equality.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.Metadata;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;

import app.metadata.MotionPhotoMetadata;
import app.metadata.ThumbnailMetadata;
import app.metadata.TimedBox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jobs.JobStates;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import operations.OperationResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import scopes.ScopedCoroutine;

import text.LineIterator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPiecesTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Writes a blank JPEG of the given size to a temporary file, sets only its EXIF orientation
    * tag, and returns the file's bytes.
    */
   private byte[] jpeg(int width, int height, String orientation) throws Exception {
      File file = folder.newFile();
      try (FileOutputStream out = new FileOutputStream(file)) {
         Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
      exif.saveAttributes();
      return Files.readAllBytes(file.toPath());
   }

   private static String size(Bitmap bitmap) {
      return bitmap.getWidth() + "x" + bitmap.getHeight();
   }

   @Test
   public void decodeImageHonoursTheExifOrientationAndTheSizeLimit() throws Exception {
      byte[] rotated = jpeg(40, 20, "6");
      // Orientation 6 is a quarter turn, so 40x20 decodes as 20x40. A limit of -1 leaves that size
      // alone, while a limit of 10 scales the image by a quarter, to 5x10.
      assertEquals("20x40", size(PlatformUtils.decodeImage(rotated, rotated.length, -1)));
      assertEquals("5x10", size(PlatformUtils.decodeImage(rotated, rotated.length, 10)));
      byte[] upsideDown = jpeg(40, 20, "3");
      // Orientation 3 is a half turn, which keeps the sides as they are; orientation 8 is a
      // quarter turn the other way, which swaps them.
      assertEquals("40x20", size(PlatformUtils.decodeImage(upsideDown, upsideDown.length, -1)));
      byte[] transverse = jpeg(40, 20, "8");
      assertEquals("20x40", size(PlatformUtils.decodeImage(transverse, transverse.length, -1)));
      // Bytes that are no image make decodeImage throw IllegalStateException.
      IllegalStateException failure = assertThrows(IllegalStateException.class, () -> PlatformUtils.decodeImage(new byte[] {1, 2, 3}, 3, -1));
      assertEquals("Could not decode image data", failure.getMessage());
   }

   /** Events 0, 1000, 3000 and 4000: A, B, C, then nothing. */
   private static final Subtitle SUBTITLE = new Subtitle() {
      final long[] times = {0, 1000, 3000, 4000};
      final String[] texts = {"A", "B", "C", null};

      // Returns the index of the first event time after timeUs, or -1 when none is later.
      @Override
      public int getNextEventTimeIndex(long timeUs) {
         for (int i = 0; i < times.length; i++) {
            if (times[i] > timeUs) return i;
         }
         return -1;
      }

      @Override
      public int getEventTimeCount() {
         return times.length;
      }

      @Override
      public long getEventTime(int index) {
         return times[index];
      }

      @Override
      public List<Cue> getCues(long timeUs) {
         // The cues are those of the last event at or before timeUs; the null text at 4000 ends
         // them with an empty list.
         for (int i = times.length - 1; i >= 0; i--) {
            if (times[i] <= timeUs) {
               return texts[i] == null ? List.of() : List.of(new Cue.Builder().setText(texts[i]).build());
            }
         }
         return List.of();
      }
   };

   private static List<String> emitted(SubtitleParser.OutputOptions options) {
      List<String> segments = new ArrayList<>();
      // Each cue group is recorded as its first cue's text, its start and its duration in
      // microseconds.
      PlatformUtils.emitCues(SUBTITLE, options, (CuesWithTiming cues) ->
            segments.add(cues.cues.get(0).text + "@" + cues.startTimeUs + "+" + cues.durationUs));
      return segments;
   }

   @Test
   public void cuesFromAStartTimeThenTheEarlierOnes() {
      // From 2000, B is active and runs until C at 3000, giving B@2000+1000. C then runs until the
      // empty event at 4000. The earlier cues follow: A from 0, and B from 1000 cut off at 2000.
      assertEquals(List.of("B@2000+1000", "C@3000+1000", "A@0+1000", "B@1000+1000"),
            emitted(SubtitleParser.OutputOptions.cuesAfterThenRemainingCuesBefore(2000)));
      assertEquals(List.of("B@2000+1000", "C@3000+1000"), emitted(SubtitleParser.OutputOptions.onlyCuesAfter(2000)));
      // From 1000, B starts on an event and lasts until 3000, giving a duration of 2000 with no
      // cut.
      assertEquals(List.of("B@1000+2000", "C@3000+1000"), emitted(SubtitleParser.OutputOptions.onlyCuesAfter(1000)));
      // No segment comes from 4000 on, as the cue list there is empty.
      assertEquals(List.of("A@0+1000", "B@1000+2000", "C@3000+1000"), emitted(SubtitleParser.OutputOptions.allCues()));
   }

   @Test
   public void tooltipsGoThroughThePlatform() {
      View view = new View(RuntimeEnvironment.getApplication());
      PlatformUtils.setTooltipText(view, "Play");
      assertEquals("Play", view.getTooltipText());
      PlatformUtils.setTooltipText(view, "");
      // An empty tooltip may read back as null or as empty text, so both are accepted.
      assertTrue(view.getTooltipText() == null || view.getTooltipText().length() == 0);
   }

   @Test
   public void runUndispatchedCompletesTheCoroutineWithTheBlocksOutcome() {
      ScopedCoroutine coroutine = new ScopedCoroutine();
      // runUndispatched returns the block's value and leaves it as the coroutine's state.
      assertEquals("done", PlatformUtils.runUndispatched(coroutine, coroutine, (receiver, completion) -> "done"));
      assertEquals("done", coroutine.state);

      IllegalArgumentException thrown = new IllegalArgumentException("bad");
      ScopedCoroutine failing = new ScopedCoroutine();
      assertSame(thrown, assertThrows(IllegalArgumentException.class,
            () -> PlatformUtils.runUndispatched(failing, failing, (receiver, completion) -> {
               throw thrown;
            })));

      ScopedCoroutine suspending = new ScopedCoroutine();
      assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(),
            PlatformUtils.runUndispatched(suspending, suspending, (receiver, completion) -> IntrinsicsKt.getCOROUTINE_SUSPENDED()));
      // A suspended block leaves the state untouched.
      assertEquals(null, suspending.state);

      ScopedCoroutine parent = new ScopedCoroutine();
      parent.pendingChildren = 1;
      // With a child pending, makeCompleting answers AWAITING_CHILDREN, so the call reports
      // suspension while the proposed state "later" is kept.
      assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), PlatformUtils.runUndispatched(parent, parent, (receiver, completion) -> "later"));
      assertEquals("later", JobStates.unbox(parent.state));
   }

   @Test
   public void anOperationForwardsItsOutcome() {
      List<String> outcomes = new ArrayList<>();
      OperationResult result = new OperationResult() {
         @Override
         public void success(Object value) {
            outcomes.add("success " + value);
         }

         @Override
         public void fail(Object details, String code) {
            outcomes.add("fail " + code + " " + details);
         }
      };
      Map<String, Object> arguments = Map.of("sql", "SELECT ?", "arguments", List.of(1), "noResult", true);
      // Only the abstract members are filled in; success and fail must reach the OperationResult
      // that getOperationResult returns.
      PlatformUtils operation = new PlatformUtils(1) {
         @Override
         public Object getArgument(String key) {
            return arguments.get(key);
         }

         @Override
         public String getMethod() {
            return "query";
         }

         @Override
         public OperationResult getOperationResult() {
            return result;
         }

         @Override
         public boolean isActive() {
            return true;
         }

         @Override
         public void onError(int code) {
         }

         @Override
         public void onTypefaceLoaded(Typeface typeface, boolean flag) {
         }
      };
      operation.success(3);
      operation.fail("locked", "E1");
      assertEquals(List.of("success 3", "fail E1 locked"), outcomes);
      // The "noResult" argument is true, so hasNoResult is true.
      assertTrue(operation.hasNoResult());
      // toString joins the method, the sql and the arguments list.
      assertEquals("query SELECT ? [1]", operation.toString());
   }

   private static List<Object> lines(String text) {
      List<Object> lines = new ArrayList<>();
      new LineIterator(text).forEachRemaining(lines::add);
      return lines;
   }

   @Test
   public void linesSplitAtEveryKindOfBreak() {
      // A CR LF pair, a lone CR and a lone LF each end one line, and the two LFs leave an empty
      // line between c and d.
      assertEquals(List.of("a", "b", "c", "", "d"), lines("a\r\nb\rc\n\nd"));
      // A trailing break yields a final empty line, and empty text yields one empty line.
      assertEquals(List.of("a", ""), lines("a\n"));
      assertEquals(List.of(""), lines(""));
   }

   @Test
   public void metadataEntriesCompareByValue() {
      Metadata metadata = new Metadata(new MotionPhotoMetadata(1, 2, 3, 4, 5), new ThumbnailMetadata(7));
      // The entries compare and hash by their values, and one differing field breaks equality.
      assertEquals(new MotionPhotoMetadata(1, 2, 3, 4, 5), metadata.get(0));
      assertEquals(new MotionPhotoMetadata(1, 2, 3, 4, 5).hashCode(), metadata.get(0).hashCode());
      assertNotEquals(new MotionPhotoMetadata(1, 2, 3, 4, 6), metadata.get(0));
      assertEquals(new ThumbnailMetadata(7), metadata.get(1));
      // Entries of different classes are unequal even when they share a number.
      assertFalse(new ThumbnailMetadata(7).equals(new MotionPhotoMetadata(7, 0, 0, 0, 0)));
      // The box keeps the type it was given.
      assertEquals(0x6d6f6f76, new TimedBox(0x6d6f6f76).type);
   }
}
