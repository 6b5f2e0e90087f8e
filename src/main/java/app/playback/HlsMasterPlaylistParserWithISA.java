/*
 * Gives an HLS source plain media3 playlist parsers. The no-argument method serves the first
 * playlist. The two-argument method serves media playlists, handing the parser the multivariant
 * playlist and the previously loaded media playlist. Each call builds a new parser, so none is
 * shared between loads.
 */
package app.playback;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

/** Parses the trusted source's multivariant and media playlists with media3's HLS parser. */
public final class HlsMasterPlaylistParserWithISA implements HlsPlaylistParserFactory {
    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return new HlsPlaylistParser();
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        return new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist);
    }
}
