package com.torlavex.festival.generalservices.licensing;

/**
 * Defines the available user type package options for the DWA application.
 */
public abstract class PackageManager {

    /**
     * The user packages, each with a numeric hierarchy position and a license group.
     */
    public enum UserPackage {

        /**
         * The package for TRS DOORS access, in the TRS license group.
         */
        TRS_DOORS(1,LicenseGroup.TRS),

        /**
         * The member of this enum defining the lowest package level.  This is
         * the "default" level for a user in absence of any other settings.
         */
        REVIEWER(1, LicenseGroup.DWA),

        /**
         * The member of this enum defining the package giving heightened access
         * for editing.
         */
        EDITOR(2, LicenseGroup.DWA),

        /**
         * The member of this enum defining the package for DOORS client users.
         */
        DOORS_CLIENT(2, LicenseGroup.DWA),

        /**
         * Shares hierarchy position 1 with TRS_DOORS and REVIEWER, so it is neither above nor
         * below them.
         */
        TRS_DOORS_CLIENT(1, LicenseGroup.TRS_DOORS_CLIENT),
        
        /**
         * Position 999 puts it above every other package, so allowsOperationsFor returns true for
         * any required package.
         */
        INTEGRATION(999, LicenseGroup.INTEGRATION);

        final int hierarchyPosition;
        final LicenseGroup group;

        private UserPackage(int position, LicenseGroup group) {
            this.hierarchyPosition = position;
            this.group = group;
        }
        
        public LicenseGroup getLicenseGroup() {
        	return this.group;
        }

        /**
         * Compares hierarchy positions only and ignores the licence group. For example, EDITOR at
         * 2 allows REVIEWER at 1, and TRS_DOORS at 1 allows REVIEWER at 1.
         */
        public boolean allowsOperationsFor(UserPackage requiredPackage) {
            return hierarchyPosition >= requiredPackage.hierarchyPosition;
        }
    }
    
    public enum LicenseGroup {
    	TRS,
    	TRS_DOORS_CLIENT,
    	DWA,
    	INTEGRATION
    }
}
