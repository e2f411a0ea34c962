package bcn.easytocar;

/**
 * One entry of the camera chooser in carinformation2: icon, label and the package it starts.
 */
public class PackageItem {
    private final int imageResId;
    private final String name;
    private final String packagename;

    public PackageItem(int imageResId, String name, String packagename) {
        this.imageResId = imageResId;
        this.name = name;
        this.packagename = packagename;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getName() {
        return name;
    }

    public String getPackagename() {
        return packagename;
    }
}
