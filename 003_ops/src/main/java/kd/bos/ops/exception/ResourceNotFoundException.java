package kd.bos.ops.exception;

/**
 * A file the app store does not have (a missing local file or an http 404).
 */
public class ResourceNotFoundException extends Exception {

    private static final long serialVersionUID = 4375862318427359301L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
