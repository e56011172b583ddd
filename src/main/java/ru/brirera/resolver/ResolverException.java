/*
 * Unchecked exception with an optional numeric error code, read through a Lombok getter; the
 * message-only constructor leaves the code null.
 */
package ru.brirera.resolver;

import lombok.Getter;

/**
 * Custom exception for resolver-related errors.
 */
@Getter
public class ResolverException extends RuntimeException {
  private Integer errorCode;

  public ResolverException(String message) {
    super(message);
  }

  public ResolverException(Integer errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

}
