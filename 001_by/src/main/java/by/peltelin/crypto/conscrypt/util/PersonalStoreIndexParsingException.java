package by.peltelin.crypto.conscrypt.util;

import java.io.IOException;

/**
 * A line of the personal store index that cannot be parsed.
 */
public class PersonalStoreIndexParsingException extends IOException {

    private static final long serialVersionUID = 5230817469283630522L;

    /**
     * An IOException, so code reading the index can throw it directly.
     */
    public PersonalStoreIndexParsingException(String message) {
        super(message);
    }
}
