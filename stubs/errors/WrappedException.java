// Stand-in for the utility library's unchecked exception that wraps a checked one (UrlCodec
// throws it around UnsupportedEncodingException).
package errors;

public class WrappedException extends RuntimeException {
  public WrappedException(Throwable cause) {
    super(cause);
  }
}
