package external.android.provider;

/**
 * An RFC 5545 duration, see {@link EventDuration}.
 */
public class Duration extends EventDuration
{
}
