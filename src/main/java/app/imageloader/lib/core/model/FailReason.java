package app.imageloader.lib.core.model;

/**
 * Why an image failed to load.
 */
public class FailReason {
}
