package com.melnovio.common.api.error;

import androidx.annotation.NonNull;

/**
 * Non-I/O exception with separate messages for users and developers.
 */
public class TikCommonException extends Exception {

  // Detailed error message for developers
  private final String developErrorMsg;
  // Normal error message for users
  private final String userMessage;

  /**
   * Constructs a new exception with the specified normal and detailed error message.
   * @param userMessage The normal message for users
   * @param developErrorMsg The detailed error message for developers
   */
  public TikCommonException(@NonNull String userMessage, @NonNull String developErrorMsg) {
    // Passing userMessage to super makes getMessage() return the user text, so the developer
    // detail only comes from getDeveloperMessage().
    super(userMessage);
    this.userMessage = userMessage;
    this.developErrorMsg = developErrorMsg;
  }

  /**
   * Gets the detailed message for developers.
   * @return The detailed message for developers
   */
  @NonNull
  public String getDeveloperMessage() {
    return developErrorMsg;
  }

  /**
   * Gets the error message for users.
   * @return The normal message for users
   */
  @NonNull
  public String getUserMessage() {
    return userMessage;
  }

}
