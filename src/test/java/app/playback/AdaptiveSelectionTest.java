/*
 * Exercises the adaptive video selection that ConstrainedTrackSelectionFactory builds, under
 * Robolectric so the system clock can be moved by hand. Line is a bandwidth meter whose estimate
 * the test assigns, and Segment is a media chunk whose received bytes grow only when the test
 * reads from its in-memory source. select builds a VodTrackSelection through the factory, and the
 * same ClimbController passed to several calls keeps its state across them. update runs one
 * selection pass. The tests cover the live rung ladder, its back-off waits and clean-play climb,
 * and the on-demand cap, cancel and hold rules.
 */
package app.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.chunk.MediaChunk;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Robolectric supplies Android classes such as Uri, and its ShadowSystemClock lets the timing
 * tests move SystemClock forward exactly.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveSelectionTest {
   /** A line whose speed the test sets. */
   static final class Line implements BandwidthMeter {
      /**
       * Returned unchanged by getBitrateEstimate, so a test changes the line's speed by assigning
       * this between updates.
       */
      long estimate;

      Line(long estimate) {
         this.estimate = estimate;
      }

      @Override
      public long getBitrateEstimate() {
         return estimate;
      }

      @Override
      public TransferListener getTransferListener() {
         // No transfer listener is handed out, so no load feeds this meter and the estimate moves
         // only through the field.
         return null;
      }

      @Override
      public void addEventListener(Handler handler, EventListener listener) {
      }

      @Override
      public void removeEventListener(EventListener listener) {
      }
   }

   /** A segment whose received bytes the test sets by loading them. */
   static final class Segment extends MediaChunk {
      Segment(Format format, long startUs, long endUs) {
         // Backed by a 1 << 20 byte in-memory array, so receive can read up to that many bytes;
         // the chunk covers startUs to endUs with chunk index 0.
         super(new ByteArrayDataSource(new byte[1 << 20]), new DataSpec(Uri.EMPTY), format, C.SELECTION_REASON_UNKNOWN, null, startUs, endUs, 0);
      }

      void receive(int bytes) throws IOException {
         // Opening and reading through the chunk's data source is what counts bytes as received,
         // which is how the tests fake download progress; bytes must not exceed the array size.
         dataSource.open(new DataSpec(Uri.EMPTY));
         dataSource.read(new byte[bytes], 0, bytes);
      }

      @Override
      public boolean isLoadCompleted() {
         // Never complete, so the selection always treats the segment as still loading.
         return false;
      }

      @Override
      public void cancelLoad() {
      }

      @Override
      public void load() {
      }
   }

   static Format video(int bitrate, int height) {
      // Only peak bitrate and height are set; the ladder sizes and the describe strings are built
      // from these two values.
      return new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setPeakBitrate(bitrate).setHeight(height).build();
   }

   /**
    * Three rungs doubling in rate: 1, 2 and 4 Mb/s at 480, 720 and 1080 lines.
    */
   static final Format LOW = video(1_000_000, 480);
   static final Format MID = video(2_000_000, 720);
   static final Format HIGH = video(4_000_000, 1080);

   /** Builds the selection through the factory the player uses; a capped factory gives a live climb. */
   static VodTrackSelection select(ClimbController climb, BandwidthMeter line, boolean live, Format... formats) {
      ConstrainedTrackSelectionFactory factory = new ConstrainedTrackSelectionFactory(climb, 0.7f);
      // Set before createTrackSelections, this decides whether the selection runs the live climb
      // or the on-demand mode, as the climbActive and vodEnabled checks show.
      factory.capActive = live;
      int[] tracks = new int[formats.length];
      // Every format of the group is offered, so track index i is formats[i].
      for (int i = 0; i < tracks.length; i++) tracks[i] = i;
      ExoTrackSelection.Definition definition = new ExoTrackSelection.Definition(new androidx.media3.common.TrackGroup(formats), tracks);
      // One selection comes back per definition; the single definition gives element 0.
      return (VodTrackSelection) factory.createTrackSelections(new ExoTrackSelection.Definition[] {definition}, line,
            new androidx.media3.exoplayer.source.MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY)[0];
   }

   static void update(VodTrackSelection selection, long bufferedUs, List<MediaChunk> queue) {
      MediaChunkIterator[] iterators = new MediaChunkIterator[selection.length()];
      // An empty iterator per track gives the selection no lookahead chunk data, leaving the queue
      // and buffered time as its inputs.
      java.util.Arrays.fill(iterators, MediaChunkIterator.EMPTY);
      // Playback position 0 and an unset available duration; bufferedUs is the buffered duration
      // passed in.
      selection.updateSelectedTrack(0, bufferedUs, C.TIME_UNSET, queue, iterators);
   }

   static AnalyticsListener.EventTime eventTime(long bufferedMs) {
      // Only the last argument, the total buffered duration in milliseconds, varies; the rest
      // describe an empty timeline at position zero.
      return new AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, bufferedMs);
   }

   @Test
   public void theRungLadderMergesEqualRatesAndKeepsTheAllowedRateOnANewLadder() {
      ClimbController climb = new ClimbController();
      // MID and the 540-line format share 2 Mb/s and merge into one rung that keeps 720; the
      // ladder is sorted by rate, so HIGH, given first, ends up last.
      VodTrackSelection selection = select(climb, new Line(10_000_000), true, HIGH, MID, video(2_000_000, 540), LOW);
      assertTrue(selection.climbActive);
      assertArrayEquals(new int[] {1_000_000, 2_000_000, 4_000_000}, climb.rungBitrates);
      assertArrayEquals(new int[] {480, 720, 1080}, climb.rungSizes);
      assertEquals(0, climb.currentRung);
      assertEquals("480p@1000k", climb.describeRung(0));

      // Rung 1 on the old ladder allowed 2 Mb/s; on the new ladder of 1.5 and 3 Mb/s the test
      // expects rung 0, the 1.5 Mb/s one, and no back-off entries left over.
      climb.currentRung = 1;
      climb.rungBackoffMs.put(2, 40_000L);
      select(climb, new Line(10_000_000), true, video(3_000_000, 900), video(1_500_000, 600));
      assertArrayEquals(new int[] {1_500_000, 3_000_000}, climb.rungBitrates);
      assertEquals(0, climb.currentRung);
      assertTrue(climb.rungBackoffMs.isEmpty());

      // A format without a rate refuses the ladder.
      assertFalse(select(new ClimbController(), new Line(10_000_000), true, HIGH, new Format.Builder()
            .setSampleMimeType(MimeTypes.VIDEO_H264).build()).climbActive);
   }

   @Test
   public void eachStepDownDoublesTheRungsWaitUpToTwoMinutes() {
      ClimbController climb = new ClimbController();
      select(climb, new Line(10_000_000), true, HIGH, MID, LOW);
      climb.currentRung = 2;
      long[] waits = new long[5];
      for (int i = 0; i < waits.length; i++) {
         // Each step-down on rung 2 doubles its recorded wait from 20 s, then stops at the 120 s
         // ceiling.
         climb.stepDown(2, "stall", 1);
         waits[i] = climb.rungBackoffMs.get(2);
      }
      assertArrayEquals(new long[] {20_000, 40_000, 80_000, 120_000, 120_000}, waits);
      // After five step-downs from rung 2 the current rung is 1, one below the stalled rung.
      assertEquals(1, climb.currentRung);
      climb.cleanPlayMs = 5_000;
      // Stepping down at rung 0 with -1 resets the clean-play time but leaves the current rung at
      // 1.
      climb.stepDown(0, "stall", -1);
      assertEquals(0, climb.cleanPlayMs);
      assertEquals(1, climb.currentRung);
   }

   @Test
   public void tenSecondsOfCleanPlayAllowTheNextRungAndAStallStepsDown() {
      ClimbController climb = new ClimbController();
      VodTrackSelection selection = select(climb, new Line(10_000_000), true, HIGH, MID, LOW);
      // Without clean play the climb stays at the lowest rung, so LOW is picked and rung 0 is the
      // target.
      update(selection, 0, List.of());
      assertEquals(LOW, selection.getSelectedFormat());
      assertEquals(0, climb.targetRung);
      // 9,999 ms is one short of 10 s, so the rung holds; at exactly 10,000 ms the next update
      // climbs to rung 1 and resets the clean-play time.
      climb.cleanPlayMs = 9_999;
      update(selection, 0, List.of());
      assertEquals(0, climb.currentRung);
      climb.cleanPlayMs = 10_000;
      update(selection, 0, List.of());
      assertEquals(1, climb.currentRung);
      assertEquals(0, climb.cleanPlayMs);

      // Playing time counts while playing, across pauses.
      climb.onIsPlayingChanged(eventTime(0), true);
      // The shadow clock moves 4 s between playing and not playing, and that span is added to a
      // clean-play time that the climb had just reset to 0.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
      climb.onIsPlayingChanged(eventTime(0), false);
      assertEquals(4_000, climb.cleanPlayMs);

      // A stall after ready, with under a second buffered and no seek, steps the target rung down.
      climb.targetRung = 1;
      // State 3 is Player.STATE_READY and 2 is STATE_BUFFERING; 500 ms buffered is under one
      // second, so rung 1 gets a 20 s wait and the current rung falls to 0.
      climb.onPlaybackStateChanged(eventTime(0), 3);
      climb.onPlaybackStateChanged(eventTime(500), 2);
      assertEquals(20_000L, (long) climb.rungBackoffMs.get(1));
      assertEquals(0, climb.currentRung);
      // A stall that follows a seek does not.
      climb.onPlaybackStateChanged(eventTime(0), 3);
      // Reason 1 is DISCONTINUITY_REASON_SEEK; the buffering after it is not counted, so rung 1's
      // wait stays 20 s instead of doubling to 40 s.
      climb.onPositionDiscontinuity(eventTime(0), null, null, 1);
      climb.onPlaybackStateChanged(eventTime(0), 2);
      assertEquals(20_000L, (long) climb.rungBackoffMs.get(1));
   }

   @Test
   public void vodStaysAtTheLastBufferedChunksRateWhenTheLineCannotCarryMore() {
      Line line = new Line(6_000_000);
      VodTrackSelection selection = select(new ClimbController(), line, false, HIGH, MID, LOW);
      assertTrue(selection.vodEnabled);
      // With 6 Mb/s on the line and nothing buffered the stock pick is HIGH.
      update(selection, 0, List.of());
      assertEquals(HIGH, selection.getSelectedFormat());
      // The line drops; with 30 s buffered the stock selection keeps the high rate, while the last
      // buffered chunk (of another representation) was at 2 Mb/s.
      line.estimate = 1_000_000;
      // The queued chunk has its own 2 Mb/s format, not MID itself, so the cap comes from the
      // chunk's rate rather than from its track.
      List<MediaChunk> queue = List.of(new Segment(video(2_000_000, 720), 0, 4_000_000));
      update(selection, 30_000_000, queue);
      // The cap becomes the 2 Mb/s of the last buffered chunk, and MID, the highest format within
      // it, is picked.
      assertEquals(2_000_000, selection.capBitrate);
      assertEquals(MID, selection.getSelectedFormat());
      // Once the line carries the high rate again, the cap is lifted.
      line.estimate = 10_000_000;
      update(selection, 30_000_000, queue);
      // Integer.MAX_VALUE stands for no cap.
      assertEquals(Integer.MAX_VALUE, selection.capBitrate);
      assertEquals(HIGH, selection.getSelectedFormat());
   }

   @Test
   public void aSegmentThatSendsNothingIsCancelledAfterTwoSecondsAndHoldsTheRateDown() {
      VodTrackSelection selection = select(new ClimbController(), new Line(6_000_000), false, HIGH, MID, LOW);
      // A 4 s segment starting at 1 s that never receives a byte.
      Segment segment = new Segment(HIGH, 1_000_000, 5_000_000);
      // One second in hand: the wait is at least two seconds.
      assertFalse(selection.shouldCancelChunkLoad(0, segment, List.of()));
      // 1.9 s without bytes is under the two-second wait; the next 200 ms take it to 2.1 s, past
      // the wait.
      ShadowSystemClock.advanceBy(Duration.ofMillis(1_900));
      assertFalse(selection.shouldCancelChunkLoad(0, segment, List.of()));
      ShadowSystemClock.advanceBy(Duration.ofMillis(200));
      assertTrue(selection.shouldCancelChunkLoad(0, segment, List.of()));
      // The hold is the next rate below HIGH, 2 Mb/s.
      assertEquals(2_000_000, selection.heldBitrateCap());
      // The same segment is not cancelled a second time.
      assertFalse(selection.shouldCancelChunkLoad(0, segment, List.of()));
      // The hold keeps the pick at or below the held rate for 20 s.
      assertEquals(MID, selection.getSelectedFormat());
      ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
      // After 20 s the hold has expired and no cap is reported.
      assertEquals(Integer.MAX_VALUE, selection.heldBitrateCap());
   }

   @Test
   public void aSlowSegmentIsCancelledOnlyWhenALowerRateArrivesInTime() throws IOException {
      VodTrackSelection selection = select(new ClimbController(), new Line(6_000_000), false, HIGH, MID, LOW);
      // 4 s at 4 Mb/s is 2,000,000 bytes; 100,000 bytes in a second leaves 19 s to go with 2 s in hand.
      Segment slow = new Segment(HIGH, 2_000_000, 6_000_000);
      // This first call marks the start; the bytes and the 1 s of clock after it are what the next
      // call measures.
      selection.shouldCancelChunkLoad(0, slow, List.of());
      slow.receive(100_000);
      ShadowSystemClock.advanceBy(Duration.ofMillis(1_000));
      assertTrue(selection.shouldCancelChunkLoad(0, slow, List.of()));
      // Nothing lower is carried; the lowest rate at half the pace still beats the rest of the load.
      assertEquals(1_000_000, selection.heldBitrateCap());

      // A fresh selection, so the hold set above does not carry into this case.
      VodTrackSelection other = select(new ClimbController(), new Line(6_000_000), false, HIGH, MID, LOW);
      // 1,000,000 bytes in a second: the rest arrives in time, so the load goes on.
      Segment fine = new Segment(HIGH, 2_000_000, 6_000_000);
      other.shouldCancelChunkLoad(0, fine, List.of());
      // At 1,000,000 bytes a second the remaining 1,000,000 bytes take about 1 s, within the 2 s
      // in hand.
      fine.receive(1_000_000);
      ShadowSystemClock.advanceBy(Duration.ofMillis(1_000));
      assertFalse(other.shouldCancelChunkLoad(0, fine, List.of()));
      assertEquals(Integer.MAX_VALUE, other.heldBitrateCap());
   }
}
