/*
 * Keeps feature metadata for an Eclipse project as persistent resource properties, with one
 * QualifiedName key per field, and supplies a default whenever a key has no stored value. Each
 * getter reads through getStringValue and falls back to its getDefault counterpart only when that
 * read yields null. Each setter writes through setStringValue, which stores null as an empty
 * string. setInitialProperties writes every default at once, and removeAllProperties clears all
 * ten keys so later getters report defaults again. A CoreException from the workspace is swallowed
 * in every read and write.
 */
package com.cyroro.idldt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class IDLProjectPluginProperties {
    /**
     * Every key is read from and written to this project, which is fixed at construction, so one
     * instance always works on one project.
     */
    private IProject project;
    public static final String ORGANIZATION_NAME_MESSAGE = "<Enter Your Organization Name Here>"; //$NON-NLS-1$

    //  Qualified Names
    public static final QualifiedName KEY_FEATURE_ID = new QualifiedName("com.cyroro.idldt.core", "feature_id"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_NAME = new QualifiedName("com.cyroro.idldt.core", "feature_name"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_VERSION = new QualifiedName("com.cyroro.idldt.core","feature_version"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_PROVIDER = new QualifiedName("com.cyroro.idldt.core","feature_provider"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_UPDATE_URL = new QualifiedName("com.cyroro.idldt.core", "feature_update_url"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_UPDATE_SITE_NAME = new QualifiedName("com.cyroro.idldt.core", "feature_update_site_name"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_DESCRIPTION = new QualifiedName("com.cyroro.idldt.core", "feature_description"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_COPYRIGHT = new QualifiedName("com.cyroro.idldt.core", "feature_copyright"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_LICENSE = new QualifiedName("com.cyroro.idldt.core", "feature_license"); //$NON-NLS-1$ //$NON-NLS-2$
    public static final QualifiedName KEY_FEATURE_OUTPUT_LOCATION = new QualifiedName("com.cyroro.idldt.core", "feature_output_location"); //$NON-NLS-1$ //$NON-NLS-2$


    public IDLProjectPluginProperties(IProject project){
        this.project = project;
    }

//  Default Values
    public String getDefaultFeatureID(){
        // Only single space characters are replaced, one dot per space, before lowercasing. For
        // example, "My IDL Project" becomes "my.idl.project", and "A  B" with two spaces becomes
        // "a..b".
        return project.getName().replaceAll(" ", ".").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    public String getDefaultFeatureName(){
        return project.getName();
    }
    public String getDefaultFeatureVersion(){
        return "1.0.0"; //$NON-NLS-1$
    }
    public String getDefaultFeatureProvider(){
        // An empty default is still a real value once written. After setInitialProperties has run,
        // the getter returns the stored "" and no longer reaches this method.
        return ""; //$NON-NLS-1$
    }
    public String getDefaultFeatureUpdateURL(){
        return ""; //$NON-NLS-1$
    }
    public String getDefaultFeatureUpdateSiteName(){
        return ""; //$NON-NLS-1$
    }
    public String getDefaultFeatureDescription(){
        // Localized text from Messages, so the default depends on the active message bundle rather
        // than on the project.
        return Messages.IDLProjectPluginProperties_DefaultDescription;
    }
    public String getDefaultFeatureCopyright(){
        return Messages.IDLProjectPluginProperties_DefaultCopyright;
    }
    public String getDefaultFeatureLicense(){
        return Messages.IDLProjectPluginProperties_DefaultLicense;
    }
    public String getDefaultFeatureOutputLocation(){
        return ""; //$NON-NLS-1$
    }

    /**
     * Only null selects the default; a stored empty string is returned unchanged. Null comes back
     * when the key was never set, was removed by removeAllProperties, or the read threw a
     * CoreException inside getStringValue.
     */
    public String getFeatureID(){
        String value = this.getStringValue(KEY_FEATURE_ID);
        // Because the default is computed at each call, an unset ID follows the project's current
        // name. A stored ID keeps the name the project had when it was written.
        return value != null ? value : this.getDefaultFeatureID();
    }
    public String getFeatureName(){
        String value = this.getStringValue(KEY_FEATURE_NAME);
        return value != null ? value : this.getDefaultFeatureName();
    }
    public String getFeatureVersion(){
        String value = this.getStringValue(KEY_FEATURE_VERSION);
        return value != null ? value : this.getDefaultFeatureVersion();
    }
    public String getFeatureProvider(){
        String value = this.getStringValue(KEY_FEATURE_PROVIDER);
        return value != null ? value : this.getDefaultFeatureProvider();
    }
    public String getFeatureUpdateURL(){
        String value = this.getStringValue(KEY_FEATURE_UPDATE_URL);
        return value != null ? value : this.getDefaultFeatureUpdateURL();
    }
    public String getFeatureUpdateSiteName(){
        String value = this.getStringValue(KEY_FEATURE_UPDATE_SITE_NAME);
        return value != null ? value : this.getDefaultFeatureUpdateSiteName();
    }
    public String getFeatureDescription(){
        String value = this.getStringValue(KEY_FEATURE_DESCRIPTION);
        return value != null ? value : this.getDefaultFeatureDescription();
    }
    public String getFeatureCopyright(){
        String value = this.getStringValue(KEY_FEATURE_COPYRIGHT);
        return value != null ? value : this.getDefaultFeatureCopyright();
    }
    public String getFeatureLicense(){
        String value = this.getStringValue(KEY_FEATURE_LICENSE);
        return value != null ? value : this.getDefaultFeatureLicense();
    }
    public String getFeatureOutputLocation(){
        String value = this.getStringValue(KEY_FEATURE_OUTPUT_LOCATION);
        return value != null ? value : this.getDefaultFeatureOutputLocation();
    }

    /**
     * A null argument ends up stored as "", so no setter can remove a property. Only
     * removeAllProperties brings a key back to its default.
     */
    public void setFeatureID(String value){
        this.setStringValue(KEY_FEATURE_ID, value);
    }
    public void setFeatureName(String value){
        this.setStringValue(KEY_FEATURE_NAME, value);
    }
    public void setFeatureVersion(String value){
        this.setStringValue(KEY_FEATURE_VERSION, value);
    }
    public void setFeatureProvider(String value){
        this.setStringValue(KEY_FEATURE_PROVIDER, value);
    }
    public void setFeatureUpdateURL(String value){
        this.setStringValue(KEY_FEATURE_UPDATE_URL, value);
    }
    public void setFeatureUpdateSiteName(String value){
        this.setStringValue(KEY_FEATURE_UPDATE_SITE_NAME, value);
    }
    public void setFeatureDescription(String value){
        this.setStringValue(KEY_FEATURE_DESCRIPTION, value);
    }
    public void setFeatureCopyright(String value){
        this.setStringValue(KEY_FEATURE_COPYRIGHT, value);
    }
    public void setFeatureLicense(String value){
        this.setStringValue(KEY_FEATURE_LICENSE, value);
    }
    public void setFeatureOutputLocation(String value){
        this.setStringValue(KEY_FEATURE_OUTPUT_LOCATION, value);
    }

    /**
     * Writes every default as a stored value. This freezes name-derived fields such as the feature
     * ID and name at the project's current name, so a later rename no longer changes what the
     * getters return.
     */
    public void setInitialProperties(){
        this.setFeatureID(this.getDefaultFeatureID());
        this.setFeatureName(this.getDefaultFeatureName());
        this.setFeatureVersion(this.getDefaultFeatureVersion());
        this.setFeatureProvider(this.getDefaultFeatureProvider());
        this.setFeatureUpdateURL(this.getDefaultFeatureUpdateURL());
        this.setFeatureUpdateSiteName(this.getDefaultFeatureUpdateSiteName());
        this.setFeatureDescription(this.getDefaultFeatureDescription());
        this.setFeatureCopyright(this.getDefaultFeatureCopyright());
        this.setFeatureLicense(this.getDefaultFeatureLicense());
        this.setFeatureOutputLocation(this.getDefaultFeatureOutputLocation());
    }

    /**
     * Passing null to setPersistentProperty removes the property. All ten calls share one try
     * block, so if one call throws, the keys after it stay in place and the caller is not told.
     */
    public void removeAllProperties(){
        try {
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_ID, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_NAME, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_VERSION, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_PROVIDER, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_UPDATE_URL, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_UPDATE_SITE_NAME, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_DESCRIPTION, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_COPYRIGHT, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_LICENSE, null);
            project.setPersistentProperty(IDLProjectPluginProperties.KEY_FEATURE_OUTPUT_LOCATION, null);
        } catch (CoreException e){
        }
    }

    /**
     * Wraps the workspace read so callers see only a value or null. They apply their own default
     * on null, which hides whether the key was missing or the read failed.
     */
    private String getStringValue(QualifiedName key){
        String value = null;
        try {
            value = project.getPersistentProperty(key);
        } catch (CoreException e) {
            //other cases handled in calling method
        }
        return value;
    }

    /**
     * Copies the argument so it can swap null for "" without touching the parameter. The empty
     * string keeps the key present, so the matching getter returns "" instead of its default.
     */
    private void setStringValue(QualifiedName key, String theValue){
        String value = theValue;
        if (value == null) value = ""; //$NON-NLS-1$
        try {
            // A failed write is dropped silently; the next read returns the previous stored value,
            // or the default if there was none.
            project.setPersistentProperty(key, value);
        } catch (CoreException e) {
        }
    }

    @Override
    public String toString(){
        // Each value goes through its public getter, so unset keys show their defaults, and every
        // field costs one workspace read. The feature ID is not part of this text.
        return new StringBuilder("IDLProjectPluginProperties - ") //$NON-NLS-1$
            .append("Project Name: ").append(project.getName()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Name: ").append(this.getFeatureName()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Version: ").append(this.getFeatureVersion()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Provider: ").append(this.getFeatureProvider()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Site Name: ").append(this.getFeatureUpdateSiteName()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Site URL: ").append(this.getFeatureUpdateURL()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("License: ").append(this.getFeatureLicense()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Description: ").append(this.getFeatureDescription()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Copyright: ").append(this.getFeatureCopyright()).append(" - ") //$NON-NLS-1$ //$NON-NLS-2$
            .append("Output Location: ").append(this.getFeatureOutputLocation()).toString(); //$NON-NLS-1$
    }
}
