/*
 * Declares a final class whose body is empty, so only the default constructor exists.
 */
package finos.sdk.obfuscated.ekyc;

final public class UnusedPlaceholderC { }
