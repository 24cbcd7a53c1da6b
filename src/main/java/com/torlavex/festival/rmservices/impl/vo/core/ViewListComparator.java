/*
 * Orders document view definitions by view name using a locale-aware collator, so sorting follows
 * that locale's alphabet rules rather than raw character codes.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ViewListComparator implements Comparator<DocumentViewDefinition> {
		private Collator collator;

		public ViewListComparator(Locale locale)  {
			super();
			this.collator = Collator.getInstance(locale);
			//Compares primary and secondary differences and ignores case
			this.collator.setStrength(Collator.SECONDARY);
		}
		
		/**
		 * The strength should be a Collator constant such as PRIMARY; setStrength rejects other
		 * values with IllegalArgumentException.
		 */
		public ViewListComparator(Locale locale, int strength)  {
			super();
			this.collator = Collator.getInstance(locale);
			this.collator.setStrength(strength);
		}
		
		public int compare(DocumentViewDefinition view1, DocumentViewDefinition view2)  throws InternalException{
			// Null views are rejected instead of being sorted first or last.
			if (null == view1 || null == view2) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"Cannot compare null views");
			}
			return this.collator.compare(view1.getViewName(),view2.getViewName());
		}
	}
