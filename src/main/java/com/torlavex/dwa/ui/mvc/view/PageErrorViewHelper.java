package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.transaction.TransactionSystemException;

public class PageErrorViewHelper {
	private PageErrorViewHelper() {

	}
	
	/**
	 * Objects and modules share the deleted and not-found keys, so the target GUID decides which
	 * message fits; other keys fall through to the general unpacking.
	 */
	public static GlobalisationKey getGlobalisationKey(UncheckedException e, Guid targetGuid)
			throws Exception {

		if (e.getGlobalisationKey().name().equals("OBJECT_DELETED")
				|| e.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")) {

			// An object GUID always maps to object-not-found, whether the object was deleted or
			// missing.
			if (targetGuid != null) {
				GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(targetGuid);
				if (guidHelper.isGuidAnObject(targetGuid)) {
					return WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND;
				}
			}

			// Without an object target, a deleted entry is reported as a soft-deleted module and
			// anything else as a missing module.
			if (e.getGlobalisationKey().name().equals("OBJECT_DELETED")) {
				return WebConstants.DwaErrorMessage.MODULE_SOFT_DELETED;
			}
			return WebConstants.DwaErrorMessage.MODULE_NOT_FOUND;
		}
		return getGlobalisationKey((Exception) e);
	}
	
	/**
	 * Unpacks an Exception
	 * 
	 * This method is used to unpack an exceptions stack to determine the correct error message to display to the user.
	 * 
	 * @param e
	 * @return the message key to display to the user
	 * @throws Exception if no message key can be determined
	 */
	public static GlobalisationKey getGlobalisationKey(Exception e) throws Exception {

		// an internal exception that wraps a cause is resolved from that cause
		if (e instanceof InternalException) {
			Throwable t = e.getCause();
			// Recursion follows the cause chain until a non-internal exception yields a key; a
			// cause that is an Error is not followed.
			if (t != null && t instanceof Exception) {
				return getGlobalisationKey((Exception) t);
			}
			return ((InternalException)e).getGlobalisationKey();
		}

		// A failed-login key is not returned here, so such exceptions reach the rethrow at the
		// end.
		if (e instanceof UncheckedException && !((UncheckedException)e).getGlobalisationKey().name().equals("FAILED_LOGIN")) {
			return ((UncheckedException)e).getGlobalisationKey();
		}
		
		// Now I need to work out the correctly translated error experience to use  
		if (e instanceof TransactionSystemException) {
			TransactionSystemException t = (TransactionSystemException)e;
			// The most specific cause is unpacked the same way; if none yields a key the original
			// exception is rethrown to the caller.
			Throwable cause = t.getMostSpecificCause();
			if (cause != null && cause != t && cause instanceof Exception) {
				return getGlobalisationKey((Exception)cause);
			}
		}
		throw e;
	}	
}
