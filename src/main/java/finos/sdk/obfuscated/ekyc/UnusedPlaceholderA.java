/*
 * Declares a final class with no members of its own.
 */
package finos.sdk.obfuscated.ekyc;

final public class UnusedPlaceholderA {
}
