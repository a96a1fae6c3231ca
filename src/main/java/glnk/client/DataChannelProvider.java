package glnk.client;

/**
 * Gives media data sources the native context of their DataChannel, as GlnkServiceProvider does
 * for the service.
 */
public class DataChannelProvider {
	/**
	 * Protected, so only subclasses and this package can reach a channel's native context.
	 */
	protected long provide(DataChannel channel) {
		return channel.getChannelContext();
	}
}
