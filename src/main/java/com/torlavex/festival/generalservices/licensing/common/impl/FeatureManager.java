/*
 * Maps a user package to the lowest licence feature that covers it. Features form upward chains
 * through nextHigher, DWA_REVIEW to DWA_EDIT to DOORS_CLIENT, with TRS_DOORS standing alone, and a
 * static table lists which packages each feature satisfies. getMinimumCompatibleFeature starts at
 * the chain base chosen by getLeastFeature and climbs until isFeatureEnough finds the package in
 * that feature's set.
 */
package com.torlavex.festival.generalservices.licensing.common.impl;

import com.torlavex.festival.generalservices.licensing.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines the available features for the DWA application.
 */
abstract class FeatureManager {

    /**
     * This is the feature name of our supported features.
     */
    enum Feature {

        /**
         * Declared first because DWA_EDIT passes it to its constructor, and an enum constant
         * cannot name a constant declared after it.
         */
        DOORS_CLIENT("DOORS", null),

        DWA_EDIT("DWA_Edit", DOORS_CLIENT),

        DWA_REVIEW("DWA_Review", DWA_EDIT),
        
        TRS_DOORS("TRS_DOORS", null);

        private final String name;
        private Feature nextHigher;

        private Feature(String name, Feature nextHigher) {
            this.name = name;
            this.nextHigher = nextHigher;
        }

        public String getName() {
            return name;
        }

        public Feature getNextHigher() {
            return this.nextHigher;
        }

        public static Feature getLeastFeature(PackageManager.UserPackage pack) {
            // Every package except TRS_DOORS, null included, starts on the DWA chain, so
            // TRS_DOORS_CLIENT is searched from DWA_REVIEW upward.
            Feature feature = DWA_REVIEW;
            if(pack != null && pack == PackageManager.UserPackage.TRS_DOORS){
            	feature = TRS_DOORS;
            }
            return feature;
        }
    }

    /**
     * Filled once by the static block below and only read afterwards; each of the four features
     * gets a set, which isFeatureEnough relies on when it asserts the set is non-null.
     */
    private static final Map<Feature, Set<PackageManager.UserPackage>> packagesPerFeature = new HashMap<Feature, Set<PackageManager.UserPackage>>();

    static {
        // First make a set of packages that fulfill the DOORS Client
        Set<PackageManager.UserPackage> packagesForDoorsClient = new HashSet<PackageManager.UserPackage>();
        // The widest set, so it ends the DWA chain: EDITOR, REVIEWER, DOORS_CLIENT and
        // TRS_DOORS_CLIENT all stop here at the latest, while INTEGRATION appears in no set at
        // all.
        packagesForDoorsClient.add(PackageManager.UserPackage.EDITOR);
        packagesForDoorsClient.add(PackageManager.UserPackage.REVIEWER);
        packagesForDoorsClient.add(PackageManager.UserPackage.DOORS_CLIENT);
        packagesForDoorsClient.add(PackageManager.UserPackage.TRS_DOORS_CLIENT);
        packagesPerFeature.put(Feature.DOORS_CLIENT, packagesForDoorsClient);
        
        // Then make a set of packages that fulfill the DWA Edit
        Set<PackageManager.UserPackage> packagesForEdit = new HashSet<PackageManager.UserPackage>();
        packagesForEdit.add(PackageManager.UserPackage.EDITOR);
        packagesForEdit.add(PackageManager.UserPackage.REVIEWER);
        packagesPerFeature.put(Feature.DWA_EDIT, packagesForEdit);
        
        // Then make a set of packages that fulfill the DWA Review
        Set<PackageManager.UserPackage> packagesForReview = new HashSet<PackageManager.UserPackage>();
        packagesForReview.add(PackageManager.UserPackage.REVIEWER);
        packagesPerFeature.put(Feature.DWA_REVIEW, packagesForReview);
        
        // Then make a set of packages that fulfill the TRS DOORS
        Set<PackageManager.UserPackage> packagesForTrsDoors = new HashSet<PackageManager.UserPackage>();
        packagesForTrsDoors.add(PackageManager.UserPackage.TRS_DOORS);
        packagesPerFeature.put(Feature.TRS_DOORS, packagesForTrsDoors);
    }
    
    static boolean isFeatureEnough(Feature feat, PackageManager.UserPackage pack) {
        assert feat != null : "Null feature passed into FeatureManager";
        assert pack != null : "Null package passed into FeatureManager";
        Set<PackageManager.UserPackage> packages = packagesPerFeature.get(feat);
        assert packages != null : "Got a NULL set of packages for feature " + feat;
        return packages.contains(pack);
    }
    
    /**
     * Worked examples: REVIEWER stops at DWA_REVIEW; EDITOR fails DWA_REVIEW and stops at
     * DWA_EDIT; DOORS_CLIENT and TRS_DOORS_CLIENT fail both and climb to DOORS_CLIENT; TRS_DOORS
     * stops at TRS_DOORS.
     */
    static Feature getMinimumCompatibleFeature(PackageManager.UserPackage pack) {
        Feature f = Feature.getLeastFeature(pack);
        while (f != null && !isFeatureEnough(f, pack)) {
            f = f.getNextHigher();
        }
        // INTEGRATION is in no set, so its search runs off the top of the chain; with assertions
        // disabled the method then returns null.
        assert f != null : "Search for minimum compatible feature returned null for package " + pack;
        return f;
    }

}
