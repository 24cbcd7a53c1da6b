/*
 * Holds only the WorkingSet enum, whose constants each carry a fixed string id.
 */
package com.torlavex.festival.datamodel.api;

public interface Mapping {
	
	public enum WorkingSet {
		TRS("TRS"),LinkQuery("LinkQuery"),Reporting("Reporting");
		
		private String id = null;
		WorkingSet( String id) {
			this.id = id;
		}
		public String getId() {
			return id;
		}
		public boolean is( String what) {
			// Case-sensitive exact match; is(null) returns false.
			return id.equals( what);
		}
	}
}
