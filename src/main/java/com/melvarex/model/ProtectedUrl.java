package com.melvarex.model;

/**
 * A web search page (rvfSearch / mciSearch) and the name of the algorithm that signs it.
 */
public class ProtectedUrl {

  private final String protectedUrlPrefix;
  private final String protectionAlgorithmName;

  /**
   * The algorithm name may be null or empty. ProtectionAlgoType.parseName turns either into NONE.
   */
  public ProtectedUrl(String protectedUrlPrefix, String protectionAlgorithmName) {
    this.protectedUrlPrefix = protectedUrlPrefix;
    this.protectionAlgorithmName = protectionAlgorithmName;
  }

  public String getProtectedUrlPrefix() {
    return protectedUrlPrefix;
  }

  /**
   * The protection algorithm name, for ProtectionAlgoType.parseName.
   */
  public String getProtectionAlgorithmName() {
    return protectionAlgorithmName;
  }
}
