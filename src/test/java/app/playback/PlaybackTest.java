/*
 * Checks the playback helpers around the player: how StreamMediaRequest splits flag headers and
 * builds its MediaItem, which media source factory each kind of source gets, the buffering rules
 * of MediaUtils.createLoadControl, and the bandwidth meter and resolution limits. It also checks
 * how PlayerEventListener turns player callbacks into events on a PlayerEventSink, how
 * PlaybackStatsLogger tells stalls from seek waits, and the value equality of the message classes
 * and MediaUtils.deepEquals. Robolectric provides the Application and shadows for ActivityManager,
 * the system clock and the log. MediaUtils.lastBitrateEstimate is static state shared between
 * tests, so reset puts it back to 0 after each one.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   /**
    * The Robolectric application, used as the Context for the source factories, the load control,
    * the meter and the track selector.
    */
   private final Application app = RuntimeEnvironment.getApplication();

   @After
   public void reset() {
      // lastBitrateEstimate is static and outlives a test; the meter test sets it, so it is zeroed
      // after every test to keep later ones independent.
      MediaUtils.lastBitrateEstimate = 0;
   }

   private void lowMemory() {
      // Marks the shadowed ActivityManager as a low-RAM device; it must come before the
      // createLoadControl or applyResolution call whose result should change.
      shadowOf(app.getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
   }

   private static StreamMediaRequest request(String url, int streamType, Map<String, String> headers) {
      // The headers are copied into a mutable HashMap because the constructor removes flag headers
      // from the map it is given, as the first test shows.
      return new StreamMediaRequest(url, streamType, new HashMap<>(headers), "calranex-test");
   }

   @Test
   public void aStreamRequestKeepsItsFlagHeadersApartAndNamesItsMimeType() {
      // Flag header names match whatever their case, and a flag counts as set even when its value
      // is empty, "0" or "y".
      HashMap<String, String> headers = new HashMap<>(Map.of("x-hompla-start-low", "1", "X-HOMPLA-PREVIEW", "", "X-Hompla-Warm", "0",
            "X-Hompla-Lowest", "y", "Authorization", "token"));
      StreamMediaRequest request = new StreamMediaRequest("https://host/a.mpd", StreamingFormat.DASH.code, headers, "ua");
      // The constructor strips the four flag headers from the caller's map and leaves the rest,
      // here Authorization.
      assertEquals(Map.of("Authorization", "token"), headers);
      assertTrue(request.startLow && request.isPreview() && request.isWarm() && request.isLowest() && request.shouldStartLow());

      // The streaming format code picks the MIME type: DASH, HLS and SS give MPD, M3U8 and SS
      // manifests.
      assertEquals(MimeTypes.APPLICATION_MPD, request("https://host/a", StreamingFormat.DASH.code, Map.of()).toMediaItem().localConfiguration.mimeType);
      assertEquals(MimeTypes.APPLICATION_M3U8, request("https://host/a", StreamingFormat.HLS.code, Map.of()).toMediaItem().localConfiguration.mimeType);
      assertEquals(MimeTypes.APPLICATION_SS, request("https://host/a", StreamingFormat.SS.code, Map.of()).toMediaItem().localConfiguration.mimeType);
      // Code 9 matches no format, so no MIME type is set and the URI is kept as given.
      MediaItem other = request("https://host/a", 9, Map.of()).toMediaItem();
      assertNull(other.localConfiguration.mimeType);
      assertEquals(Uri.parse("https://host/a"), other.localConfiguration.uri);
      // Without the flag, starting low depends on the URL: a plain host does not, while an hls
      // master playlist on the api host does, with the host's case ignored.
      assertFalse(request("https://host/a", 9, Map.of()).shouldStartLow());
      assertTrue(request("https://API.media.example/hls/x/master.m3u8", 9, Map.of()).shouldStartLow());
   }

   @Test
   public void trustedSources() {
      // isTrustedSource accepts any path on the cdn host and, on the api host, only an hls master
      // playlist or a guest playlist; other paths, other hosts and file URLs are refused.
      String[] trusted = {"https://cdn.media.example/any", "https://api.media.example/hls/1/master.m3u8", "https://api.media.example/a/guest.m3u8"};
      String[] untrusted = {"https://api.media.example/a/master.m3u8", "https://api.media.example/hls/1/other.m3u8", "https://other.example/guest.m3u8", "file:///x"};
      for (String url : trusted) assertTrue(url, MediaUtils.isTrustedSource(MediaItem.fromUri(url)));
      for (String url : untrusted) assertFalse(url, MediaUtils.isTrustedSource(MediaItem.fromUri(url)));
      // An item built without a URI is refused too.
      assertFalse(MediaUtils.isTrustedSource(new MediaItem.Builder().build()));
   }

   @Test
   public void trustedHlsGoesToItsOwnFactoryAndTheRestToTheDefaultOne() {
      // The item names HLS only by its MIME type, as every HLS stream request's item does.
      StreamMediaRequest hls = request("https://cdn.media.example/live", StreamingFormat.HLS.code, Map.of("H", "v"));
      // One factory serves several items and chooses per item.
      MediaSource.Factory factory = hls.createMediaSourceFactory(app);
      // The URL has no .m3u8 ending, so HLS is recognised from the MIME type alone.
      MediaSource trusted = factory.createMediaSource(hls.toMediaItem());
      assertTrue(trusted instanceof HlsMediaSource);
      // The parser factory sits in private fields reached by reflection; the accepted host's HLS
      // source parses with HlsMasterPlaylistParserWithISA, the other host's does not.
      Object tracker = ReflectionHelpers.getField(trusted, "playlistTracker");
      assertTrue(ReflectionHelpers.getField(tracker, "playlistParserFactory") instanceof HlsMasterPlaylistParserWithISA);
      MediaSource untrusted = factory.createMediaSource(MediaItem.fromUri("https://other.example/live.m3u8"));
      Object otherTracker = ReflectionHelpers.getField(untrusted, "playlistTracker");
      assertFalse(ReflectionHelpers.getField(otherTracker, "playlistParserFactory") instanceof HlsMasterPlaylistParserWithISA);
      // A URL that is not HLS falls through to a progressive source.
      assertTrue(factory.createMediaSource(MediaItem.fromUri("https://other.example/clip.mp4")) instanceof ProgressiveMediaSource);
   }

   @Test
   public void aLocalSourceUsesTheDefaultFactoryAndAnyOtherKindRtsp() {
      // Type 0 is a local source; its URI passes through unchanged.
      StreamSourceFactory local = new StreamSourceFactory("asset:///intro.mp4", 0);
      assertEquals(Uri.parse("asset:///intro.mp4"), local.toMediaItem().localConfiguration.uri);
      assertTrue(local.createMediaSourceFactory(app).createMediaSource(local.toMediaItem()) instanceof ProgressiveMediaSource);
      // Type 1 gets an RTSP factory.
      assertTrue(new StreamSourceFactory("rtsp://cam/1", 1).createMediaSourceFactory(app) instanceof RtspMediaSource.Factory);
   }

   private static LoadControl.Parameters parameters(PlayerId player, long bufferedUs, boolean rebuffering) {
      // A 60 s seekable, non-dynamic timeline for a DASH URL; only bufferedUs and rebuffering vary
      // between calls.
      Timeline stream = new SinglePeriodTimeline(60_000_000, true, false, false, null, MediaItem.fromUri("https://host/a.mpd"));
      // Position 0, speed 1 and play-when-ready true; the live offset and the last-rebuffer time
      // are unset.
      return new LoadControl.Parameters(player, stream, new MediaSource.MediaPeriodId(stream.getUidOfPeriod(0)), 0, bufferedUs, 1f, true,
            rebuffering, androidx.media3.common.C.TIME_UNSET, androidx.media3.common.C.TIME_UNSET);
   }

   @Test
   public void loadControlHalvesItsWindowsOnALowMemoryDevice() {
      PlayerId player = new PlayerId("test");
      LoadControl normal = MediaUtils.createLoadControl(app, false);
      // onPrepared registers the player id before any per-player query below.
      normal.onPrepared(player);
      assertEquals(30_000_000, normal.getBackBufferDurationUs(player));
      // Playback starts somewhere between 1.4 s and 1.6 s buffered, yet after a rebuffer even 12 s
      // is not enough.
      assertFalse(normal.shouldStartPlayback(parameters(player, 1_400_000, false)));
      assertTrue(normal.shouldStartPlayback(parameters(player, 1_600_000, false)));
      assertFalse(normal.shouldStartPlayback(parameters(player, 12_000_000, true)));

      lowMemory();
      LoadControl low = MediaUtils.createLoadControl(app, false);
      low.onPrepared(player);
      // On a low-RAM device 12 s now suffices after a rebuffer, which the test name puts down to
      // halved windows.
      assertTrue(low.shouldStartPlayback(parameters(player, 12_000_000, true)));
   }

   @Test
   public void lowBufferingStartsOnceAFirstLoadPassesTenSeconds() {
      PlayerId player = new PlayerId("test");
      // Passing true yields a ForwardingLoadControl, which the cast requires.
      ForwardingLoadControl control = (ForwardingLoadControl) MediaUtils.createLoadControl(app, true);
      control.onPrepared(player);
      // 1 s buffered is too little and 5 s enough in this low-buffering setup.
      assertFalse(control.shouldStartPlayback(parameters(player, 1_000_000, false)));
      assertTrue(control.shouldStartPlayback(parameters(player, 5_000_000, false)));
      // A first load of long segments buffers 12 s at once; playback still starts.
      assertTrue(control.shouldStartPlayback(parameters(player, 12_000_000, false)));
      // After a rebuffer 20 s starts playback, and afterwards a plain 12 s still does.
      assertTrue(control.shouldStartPlayback(parameters(player, 20_000_000, true)));
      assertTrue(control.shouldStartPlayback(parameters(player, 12_000_000, false)));
      // A player takes its allocator once and gives each buffer back to it.
      Allocator allocator = control.getAllocator(player);
      // One allocation counts its individual length in the total; releasing it brings the total
      // back to 0.
      Allocation buffer = allocator.allocate();
      assertEquals(allocator.getIndividualAllocationLength(), allocator.getTotalBytesAllocated());
      allocator.release(buffer);
      assertEquals(0, allocator.getTotalBytesAllocated());
   }

   @Test
   public void bandwidthMeterAndResolutionFollowThePreferences() {
      // With true the meter reports 400,000 b/s even though a 3 Mb/s estimate is stored.
      MediaUtils.lastBitrateEstimate = 3_000_000;
      assertEquals(400_000, MediaUtils.createBandwidthMeter(app, true).getBitrateEstimate());
      MediaUtils.lastBitrateEstimate = 0;
      // With false and no stored estimate the initial value is something other than 400,000.
      assertNotEquals(400_000, MediaUtils.createBandwidthMeter(app, false).getBitrateEstimate());

      DefaultTrackSelector selector = new DefaultTrackSelector(app);
      // false leaves the width unlimited; true caps the selector at 1280x720.
      MediaUtils.applyResolution(selector, app, false);
      assertEquals(Integer.MAX_VALUE, selector.getParameters().maxVideoWidth);
      MediaUtils.applyResolution(selector, app, true);
      assertEquals(1280, selector.getParameters().maxVideoWidth);
      assertEquals(720, selector.getParameters().maxVideoHeight);
      lowMemory();
      // The same selector is reused, so this call replaces the 1280x720 limit with 960x540 on a
      // low-RAM device.
      MediaUtils.applyResolution(selector, app, true);
      assertEquals(960, selector.getParameters().maxVideoWidth);
      assertEquals(540, selector.getParameters().maxVideoHeight);
   }

   @Test
   public void playerCallbacksBecomeEventsAndBehindTheLiveWindowPreparesAgain() {
      ExoPlayer player = new ExoPlayer.Builder(app).build();
      PlayerEventSink sink = new PlayerEventSink();
      List<Object> sent = new ArrayList<>();
      // With a target set, events go to it instead of piling up in queue.events, which stays
      // empty.
      sink.queue.target = sent::add;
      int[] ready = new int[1];
      // onReady is overridden to count calls: two READY states in a row give one call but two
      // READY events.
      PlayerEventListener listener = new PlayerEventListener(player, sink) {
         @Override
         public void onReady() {
            ready[0]++;
         }
      };
      listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
      listener.onPlaybackStateChanged(Player.STATE_READY);
      listener.onPlaybackStateChanged(Player.STATE_READY);
      listener.onLoadingChanged(true);
      // An HTTP status error becomes an ErrorEvent whose message starts with the exception's class
      // name.
      listener.onPlayerError(new PlaybackException("boom", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
      assertEquals(1, ready[0]);
      assertEquals(List.of(new PlayerStateEvent(PlayerState.BUFFERING), new PlayerStateEvent(PlayerState.READY),
            new PlayerStateEvent(PlayerState.READY), new LoadingStateEvent(true)), sent.subList(0, 4));
      assertTrue(((ErrorEvent) sent.get(4)).message.startsWith("Video player had error androidx.media3.common.PlaybackException"));
      assertTrue(sink.queue.events.isEmpty());

      // A behind-live-window error sends no new event, the list stays at 5, and the player is
      // prepared again, so it leaves the idle state.
      listener.onPlayerError(new PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
      assertEquals(5, sent.size());
      assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
      player.release();
   }

   @Test
   public void theAudioTrackIdCountsEveryGroupBeforeIt() {
      PlayerEventSink sink = new PlayerEventSink();
      List<Object> sent = new ArrayList<>();
      sink.queue.target = sent::add;
      // A null player is passed; only onTracksChanged is exercised here.
      PlayerEventListener listener = new PlayerEventListener(null, sink) {
         @Override
         public void onReady() {
         }
      };
      TrackGroup video = new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build());
      Format audioFormat = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build();
      // Two audio formats in one group, the second with id "b".
      TrackGroup audio = new TrackGroup(audioFormat, audioFormat.buildUpon().setId("b").build());
      // Track 1 of group 1 is selected and reported as "1_1"; the group index counts the video
      // group before it.
      listener.onTracksChanged(new Tracks(ImmutableList.of(
            new Tracks.Group(video, false, new int[] {4}, new boolean[] {true}),
            new Tracks.Group(audio, true, new int[] {4, 4}, new boolean[] {false, true}))));
      // With no audio track selected the event carries null.
      listener.onTracksChanged(new Tracks(ImmutableList.of(new Tracks.Group(audio, true, new int[] {4, 4}, new boolean[] {false, false}))));
      assertEquals(List.of(new AudioTrackChangedEvent("1_1"), new AudioTrackChangedEvent(null)), sent);
   }

   @Test
   public void statsTellSeekWaitsFromStallsAndLogEveryTenthEstimate() {
      ExoPlayer player = new ExoPlayer.Builder(app).build();
      PlaybackStatsLogger stats = new PlaybackStatsLogger(player);
      // Times here are well after boot, as on a device.
      ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60));
      androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime time = new androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime(
            0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0);
      // Buffering before the first ready is start-up, so no buffering start time is recorded and
      // the field stays -1.
      stats.onPlaybackStateChanged(time, Player.STATE_BUFFERING);
      assertEquals(-1, stats.bufferingStartMs);
      stats.onPlaybackStateChanged(time, Player.STATE_READY);
      // Ready, then buffering, then ready again counts as one stall.
      stats.onPlaybackStateChanged(time, Player.STATE_BUFFERING);
      stats.onPlaybackStateChanged(time, Player.STATE_READY);
      assertEquals(1, stats.stallCount);
      Player.PositionInfo position = new Player.PositionInfo(null, 0, null, null, 0, 0, 0, -1, -1);
      // The seek marks the next buffering as a seek wait, so the stall count stays 1.
      stats.onPositionDiscontinuity(time, position, position, Player.DISCONTINUITY_REASON_SEEK);
      stats.onPlaybackStateChanged(time, Player.STATE_BUFFERING);
      stats.onPlaybackStateChanged(time, Player.STATE_READY);
      assertEquals(1, stats.stallCount);
      // Clearing the log first means only the estimate lines are counted; eleven estimates produce
      // two.
      ShadowLog.clear();
      for (int i = 0; i < 11; i++) stats.onBandwidthEstimate(time, 10, 1000, 2_000_000);
      assertEquals(2, ShadowLog.getLogsForTag("EXAMPLE-PLAY").size());
      // Video is described by height and kilobit rate, an audio codec by "audio" and its rate.
      assertEquals("720p@2500k", stats.describeFormat(new Format.Builder().setHeight(720).setPeakBitrate(2_500_000).build()));
      assertEquals("audio@128k", stats.describeFormat(new Format.Builder().setCodecs("mp4a").setPeakBitrate(128_000).build()));
      player.release();
   }

   @Test
   public void messagesCompareThroughTheirLists() {
      Map<String, Object> headers = Map.of("k", new byte[] {1, 2});
      // Equal only through deep comparison, since the byte arrays are distinct objects with equal
      // contents.
      assertEquals(new CreationOptions("u", FormatHint.HLS, headers, "a"), new CreationOptions("u", FormatHint.HLS, Map.of("k", new byte[] {1, 2}), "a"));
      assertNotEquals(new CreationOptions("u", FormatHint.HLS, headers, "a"), new CreationOptions("u", FormatHint.DASH, headers, "a"));
      assertEquals(new AudioTrackMessage("1", "en", "en", true, 1L, 2L, null, "aac"), new AudioTrackMessage("1", "en", "en", true, 1L, 2L, null, "aac"));
      assertEquals(new AudioTrackMessage("1", "en", "en", true, 1L, 2L, null, "aac").hashCode(), new AudioTrackMessage("1", "en", "en", true, 1L, 2L, null, "aac").hashCode());
      // Track data differing in a single field compare unequal.
      assertNotEquals(new ExoPlayerAudioTrackData(0, 1, null, null, false, null, null, null, null), new ExoPlayerAudioTrackData(0, 2, null, null, false, null, null, null, null));
      assertEquals(new NativeAudioTrackData(List.of(1L)), new NativeAudioTrackData(List.of(1L)));
      assertEquals(new PlatformVideoViewCreationParams(4), new PlatformVideoViewCreationParams(4));
      assertEquals(new PlaybackState(1, 2), new PlaybackState(1, 2));
      assertNotEquals(new PlaybackState(1, 2), new PlaybackState(2, 1));
      assertEquals(new InitEvent(1, 2, 3, 0), new InitEvent(1, 2, 3, 0));
      // toString names the class InitializationEvent rather than InitEvent.
      assertEquals("InitializationEvent(duration=1, width=2, height=3, rotationCorrection=0)", new InitEvent(1, 2, 3, 0).toString());
      assertEquals(new PlayingStateEvent(true), new PlayingStateEvent(true));
      // The track id is trimmed, so surrounding spaces do not affect equality.
      assertEquals(new AudioTrackChangedEvent(" 1_1 "), new AudioTrackChangedEvent("1_1"));
      assertEquals(new AudioTrackChangedEvent(null).hashCode(), new AudioTrackChangedEvent(null).hashCode());
      // FACTORY maps a code to its constant: 2 gives READY and SS, while an unknown code such as 7
      // gives null.
      assertEquals(PlayerState.READY, PlayerState.FACTORY.apply(2));
      assertEquals(StreamingFormat.SS, StreamingFormat.FACTORY.apply(2));
      assertNull(StreamingFormat.FACTORY.apply(7));
   }

   @Test
   public void deepEqualsLooksIntoArraysListsAndMaps() {
      // Arrays compare by content, but arrays of different primitive types are unequal even with
      // the same numbers.
      assertTrue(MediaUtils.deepEquals(new byte[] {1}, new byte[] {1}));
      assertFalse(MediaUtils.deepEquals(new int[] {1}, new long[] {1}));
      // Arrays nested in Object arrays and lists are compared by content, and null elements match.
      assertTrue(MediaUtils.deepEquals(new Object[] {new long[] {1}, "a"}, new Object[] {new long[] {1}, "a"}));
      assertFalse(MediaUtils.deepEquals(new Object[] {new double[] {1}}, new Object[] {new double[] {2}}));
      assertTrue(MediaUtils.deepEquals(new Object[0], new Object[0]));
      assertTrue(MediaUtils.deepEquals(Arrays.asList(new int[] {3}, null), Arrays.asList(new int[] {3}, null)));
      // Lists of different length differ; maps differ on either key or value.
      assertFalse(MediaUtils.deepEquals(List.of(1, 2), List.of(1)));
      assertTrue(MediaUtils.deepEquals(Map.of("a", List.of(new byte[] {9})), Map.of("a", List.of(new byte[] {9}))));
      assertFalse(MediaUtils.deepEquals(Map.of("a", 1), Map.of("b", 1)));
      assertFalse(MediaUtils.deepEquals(Map.of("a", 1), Map.of("a", 2)));
   }
}
