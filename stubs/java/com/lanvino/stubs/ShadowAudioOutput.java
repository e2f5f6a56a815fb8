package com.lanvino.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio output device under Robolectric: a static track accepts the 16-bit
 * samples written to it, and plays the written frames at the track's sample rate.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

  @RealObject private AudioTrack track;
  private int shortsWritten;
  private long writtenAtNanos;

  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    // Only the count is kept; the samples, offset, format and blocking flag are ignored.
    shortsWritten += sizeInShorts;
    writtenAtNanos = System.nanoTime();
    return sizeInShorts;
  }

  @Override
  @Implementation
  protected int getPlaybackHeadPosition() {
    // Counts from the last write and ignores play(), pause and stop, unlike a real AudioTrack. For
    // example, 4000 frames at 8000 Hz end after 0.5 s.
    long played = (System.nanoTime() - writtenAtNanos) * track.getSampleRate() / 1000000000L;
    return (int) Math.min(played, shortsWritten / track.getChannelCount());
  }
}
