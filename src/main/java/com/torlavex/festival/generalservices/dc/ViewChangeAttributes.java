/*
 * Holds a view id and a change type id; equality and hashing cover both strings, while natural
 * ordering compares the view id alone.
 */
package com.torlavex.festival.generalservices.dc;

public class ViewChangeAttributes implements Comparable<ViewChangeAttributes>{

		private String viewId;
		private String changeTypeId;
		
		/**
		 * Nulls become empty strings, so the getters never return null and a null id matches an
		 * empty one.
		 */
		public ViewChangeAttributes(String viewId, String changeTypeId) {
			this.viewId = (viewId == null ? "" : viewId);
			this.changeTypeId = (changeTypeId == null ? "" : changeTypeId) ;
		}
		
			public String getViewId() {
				return viewId;
			}

			public String getChangeTypeId() {
				return changeTypeId;
			}

			/**
			 * Adds both string hashes to 1, e.g. two empty ids give 1 + 0 + 0 = 1; swapping the
			 * two values gives the same hash.
			 */
			@Override
			public int hashCode() {
				int result = 1;
				if (viewId != null)
					result += viewId.hashCode();
				if (changeTypeId != null)
					result += changeTypeId.hashCode();
				return result;
			}

			@Override
			public boolean equals(Object object) {
				// Object.equals is identity, so the same instance returns true before any field
				// check.
				if (super.equals(object))
					return true;
				else {
					if (object instanceof ViewChangeAttributes) {
						ViewChangeAttributes viewChangeAttributes = (ViewChangeAttributes) object;
						if ((viewChangeAttributes.getViewId() != null) && (this.getViewId() == null))
							return false;
						else if ((viewChangeAttributes.getViewId() != null) && 
								this.getViewId() != null) {
							if (!viewChangeAttributes.getViewId().equals(this.getViewId())) 
								return false;
						}
							if ((viewChangeAttributes.getChangeTypeId() == null) && (this.getChangeTypeId() != null)) {
								return false;
							} else if ((viewChangeAttributes.getChangeTypeId()!= null) && (this.getChangeTypeId() != null)) {
								if (!viewChangeAttributes.getChangeTypeId().equals(this.getChangeTypeId()))
									return false;
							}
								return true;
					}
					return false;
				}
			}
			
			/**
			 * Two objects with the same view id but different change types compare as 0.
			 */
			public int compareTo(ViewChangeAttributes data) {
				return this.getViewId().compareTo(data.getViewId());
			}
			
			public String toString() {
				StringBuilder buf = new StringBuilder();
				buf.append("viewId ["+(viewId == null ? "" : viewId)+"]");
				buf.append(", changeType ["+(changeTypeId == null ? "" : changeTypeId)+"]");
				return buf.toString();
			}
		
	}
