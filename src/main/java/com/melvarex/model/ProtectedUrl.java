package com.melvarex.model;

/**
 * A web search page (rvfSearch / mciSearch) and the name of the algorithm that signs it.
 */
public class ProtectedUrl {

  private final String protectedUrlPrefix;
  private final String protectedUrlPassword;

  public ProtectedUrl(String protectedUrlPrefix, String protectedUrlPassword) {
    this.protectedUrlPrefix = protectedUrlPrefix;
    this.protectedUrlPassword = protectedUrlPassword;
  }

  public String getProtectedUrlPrefix() {
    return protectedUrlPrefix;
  }

  /**
   * The protection algorithm name, for ProtectionAlgoType.parseName.
   */
  public String getProtectedUrlPassword() {
    return protectedUrlPassword;
  }
}
