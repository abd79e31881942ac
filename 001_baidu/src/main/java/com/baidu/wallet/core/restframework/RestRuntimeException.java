/*
 * Unchecked exception for REST failures whose message also names its cause, and which can report
 * whether a given exception type appears anywhere along its chain of causes.
 */
package com.baidu.wallet.core.restframework;

public class RestRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = -6136655840566008535L;

  public RestRuntimeException(String message)
  {
    super(message);
  }

  public RestRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getMessage()
  {
    // For example, the message "I/O error: reset" with an IOException cause becomes "I/O error:
    // reset; rest exception is java.io.IOException: reset".
    return buildMessage(super.getMessage(), getCause());
  }

  private static String buildMessage(String message, Throwable cause)
  {
    if (cause != null) {
      StringBuilder sb = new StringBuilder();
      if (message != null) {
        sb.append(message).append("; ");
      }
      sb.append("rest exception is ").append(cause);
      return sb.toString();
    }

    // With no cause, the message passes through unchanged, including null.
    return message;
  }

  public boolean contains(Class exType)
  {
    if (exType == null) {
      return false;
    }
    if (exType.isInstance(this)) {
      return true;
    }
    Throwable cause = getCause();
    if (cause == this) {
      return false;
    }
    // A nested RestRuntimeException continues the check recursively; other causes are walked in a
    // loop that stops at the end of the chain or at a cause that points to itself.
    if ((cause instanceof RestRuntimeException)) {
      return ((RestRuntimeException)cause).contains(exType);
    }

    for (Throwable cause1 = cause; cause1 != null; cause1 = cause1.getCause()) {
      if (exType.isInstance(cause1)) {
        return true;
      }
      if (cause1.getCause() == cause1) {
        break;
      }
    }
    return false;
  }
}
