/*
 * Holds the id, title and audio URL of one podcast, set only through a Builder; the private
 * constructor keeps other code from creating one directly.
 */
package com.melvarex.model;

/**
 * What the audio player needs to play one podcast.
 */
public class PodcastParams {

  private String id;
  private String title;
  private String audioURL;

  private PodcastParams() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getAudioURL() {
    return audioURL;
  }

  public static class Builder {
    private final PodcastParams params = new PodcastParams();

    public Builder setId(String id) {
      params.id = id;
      return this;
    }

    public Builder setTitle(String title) {
      params.title = title;
      return this;
    }

    public Builder setAudioURL(String audioURL) {
      params.audioURL = audioURL;
      return this;
    }

    /**
     * Returns the same instance the setters wrote into, so calling a setter after build changes an
     * object already handed out; fields never set stay null.
     */
    public PodcastParams build() {
      return params;
    }
  }
}
