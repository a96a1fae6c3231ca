package glnk.io;

public class GlnkServiceProvider {
	// should only provided to member of glnk
	protected final long provide(int user, GlnkService gs){
		// Callers must pass this fixed code or get a RuntimeException.
		if(608714 != user){
			throw new RuntimeException("invalid user:" + user);
		}
		return gs.getGlnkServiceL();
	}
}
