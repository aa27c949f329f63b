/*
 * Holds one app build description as plain mutable data: a single AppBean plus lists of
 * BrandsBean, ProductsBean and untyped device entries, each nested type being a getter/setter pair
 * per field with deeper nested types for structured values. Nothing here validates, copies or
 * links anything: every setter stores the reference it is given and every getter returns that same
 * reference. Unset object fields read as null and unset numbers as 0. No class overrides equals or
 * hashCode, so two instances with equal content still compare unequal.
 */
package com.oe.platform.android.entity;

import java.util.List;

public class AppBuildInfo {

    private AppBean app;
    /**
     * Stored as the caller's list object, not a copy; getBrands returns that same list, so adding
     * to it changes what this instance holds, and it stays null until setBrands runs.
     */
    private List<BrandsBean> brands;
    /**
     * Elements have no declared type, so readers must check or cast each entry themselves; nothing
     * here constrains what the list contains.
     */
    private List<?> devices;
    private List<ProductsBean> products;

    /**
     * Like every getter in this file, this returns the stored object itself, so nothing stops a
     * caller from mutating the AppBean it gets back and affecting later readers.
     */
    public AppBean getApp() {
        return app;
    }

    public List<BrandsBean> getBrands() {
        return brands;
    }

    public List<?> getDevices() {
        return devices;
    }

    public List<ProductsBean> getProducts() {
        return products;
    }

    /**
     * Replacing app drops the old AppBean reference entirely; null is accepted and makes getApp
     * return null afterwards.
     */
    public void setApp(AppBean app) {
        this.app = app;
    }

    public void setBrands(List<BrandsBean> brands) {
        this.brands = brands;
    }

    public void setDevices(List<?> devices) {
        this.devices = devices;
    }

    public void setProducts(List<ProductsBean> products) {
        this.products = products;
    }

    /**
     * AppBean's brandID is a bare string, and nothing in this file ties it to a BrandsBean entry,
     * so any lookup by that value is up to the caller.
     */
    public static class AppBean {

        private String appID;
        private String brandID;
        private ConfigBean config;
        /**
         * createUtc and lastUpdateUtc are primitive longs, so an unset value reads as 0 rather
         * than null and cannot be told apart from a stored 0.
         */
        private long createUtc;
        private FrameTemplateConfigBean frameTemplateConfig;
        private String frameTemplateID;
        private IconBean icon;
        /**
         * iconType is a free-form string held next to icon; no code here checks that the two
         * agree.
         */
        private String iconType;
        private long lastUpdateUtc;
        private NameBean name;
        private SplashBean splash;
        /**
         * No set of allowed status values is enforced, so any string, including empty or null, is
         * kept as given.
         */
        private String status;
        private String title;
        private String userID;
        /**
         * Held as a String, so comparing two versions with String.compareTo orders by characters:
         * "10" sorts before "9".
         */
        private String version;

        public String getAppID() {
            return appID;
        }

        public String getBrandID() {
            return brandID;
        }

        public ConfigBean getConfig() {
            return config;
        }

        public long getCreateUtc() {
            return createUtc;
        }

        public FrameTemplateConfigBean getFrameTemplateConfig() {
            return frameTemplateConfig;
        }

        public String getFrameTemplateID() {
            return frameTemplateID;
        }

        public IconBean getIcon() {
            return icon;
        }

        public String getIconType() {
            return iconType;
        }

        public long getLastUpdateUtc() {
            return lastUpdateUtc;
        }

        public NameBean getName() {
            return name;
        }

        public SplashBean getSplash() {
            return splash;
        }

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public String getUserID() {
            return userID;
        }

        public String getVersion() {
            return version;
        }

        public void setAppID(String appID) {
            this.appID = appID;
        }

        public void setBrandID(String brandID) {
            this.brandID = brandID;
        }

        public void setConfig(ConfigBean config) {
            this.config = config;
        }

        public void setCreateUtc(long createUtc) {
            this.createUtc = createUtc;
        }

        public void setFrameTemplateConfig(FrameTemplateConfigBean frameTemplateConfig) {
            this.frameTemplateConfig = frameTemplateConfig;
        }

        public void setFrameTemplateID(String frameTemplateID) {
            this.frameTemplateID = frameTemplateID;
        }

        public void setIcon(IconBean icon) {
            this.icon = icon;
        }

        public void setIconType(String iconType) {
            this.iconType = iconType;
        }

        public void setLastUpdateUtc(long lastUpdateUtc) {
            this.lastUpdateUtc = lastUpdateUtc;
        }

        public void setName(NameBean name) {
            this.name = name;
        }

        public void setSplash(SplashBean splash) {
            this.splash = splash;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUserID(String userID) {
            this.userID = userID;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Declares no fields, so an instance carries no data; getConfig can only show whether one
         * was set (non-null) or not.
         */
        public static class ConfigBean {
        }

        /**
         * Its version field is separate from AppBean.version, so setting one leaves the other
         * unchanged.
         */
        public static class FrameTemplateConfigBean {

            private BuildVersionBean buildVersion;
            private LayoutBean layout;
            /**
             * Kept by reference: getTags returns the stored array itself, so writing into the
             * returned array alters this object's tags.
             */
            private String[] tags;
            private ThemeBean theme;
            private String version;

            public BuildVersionBean getBuildVersion() {
                return buildVersion;
            }

            public LayoutBean getLayout() {
                return layout;
            }

            public String[] getTags() {
                return tags;
            }

            public ThemeBean getTheme() {
                return theme;
            }

            public String getVersion() {
                return version;
            }

            public void setBuildVersion(BuildVersionBean buildVersion) {
                this.buildVersion = buildVersion;
            }

            public void setLayout(LayoutBean layout) {
                this.layout = layout;
            }

            public void setTags(String[] tags) {
                this.tags = tags;
            }

            public void setTheme(ThemeBean theme) {
                this.theme = theme;
            }

            public void setVersion(String version) {
                this.version = version;
            }

            /**
             * The android and ios strings are set independently and either may be null.
             */
            public static class BuildVersionBean {

                private String android;
                private String ios;

                public String getAndroid() {
                    return android;
                }

                public String getIos() {
                    return ios;
                }

                public void setAndroid(String android) {
                    this.android = android;
                }

                public void setIos(String ios) {
                    this.ios = ios;
                }
            }

            public static class LayoutBean {

                /**
                 * An int, so a missing column count reads as 0; callers using it as a divisor or
                 * grid width must guard against 0 themselves.
                 */
                private int columns;
                private String main;

                public int getColumns() {
                    return columns;
                }

                public String getMain() {
                    return main;
                }

                public void setColumns(int columns) {
                    this.columns = columns;
                }

                public void setMain(String main) {
                    this.main = main;
                }
            }

            public static class SupportModelsBean {
            }

            public static class ThemeBean {

                private String color;

                public String getColor() {
                    return color;
                }

                public void setColor(String color) {
                    this.color = color;
                }
            }
        }

        /**
         * IconBean, NameBean and SplashBean hold the same en/zh string pair but are separate
         * classes, so one cannot be passed where another is expected; copying between them means
         * calling the getters and setters field by field.
         */
        public static class IconBean {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        public static class NameBean {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        public static class SplashBean {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }
    }

    /**
     * Like AppBean it carries brandID, createUtc, lastUpdateUtc, icon, iconType, name, status,
     * title and userID, but its nested types are its own classes (ConfigBeanX, IconBeanXX,
     * NameBeanXX), so values are not interchangeable with AppBean's even where the fields match.
     */
    public static class ProductsBean {

        /**
         * bindUtc is a third primitive timestamp alongside createUtc and lastUpdateUtc; all three
         * read 0 when never set.
         */
        private long bindUtc;
        private String brandID;
        private ConfigBeanX config;
        private long createUtc;
        private HwConfBean hwConf;
        private IconBeanXX icon;
        private String iconType;
        private long lastUpdateUtc;
        private String model;
        private NameBeanXX name;
        private PageTemplateConfigBean pageTemplateConfig;
        /**
         * prodCode and type are ints with default 0, so a stored 0 and an absent value look the
         * same to getProdCode and getType.
         */
        private int prodCode;
        private String productID;
        private String status;
        private String title;
        private int type;
        /**
         * userID here and in AppBean and BrandsBean are independent fields; changing one never
         * updates the others.
         */
        private String userID;

        public long getBindUtc() {
            return bindUtc;
        }

        public String getBrandID() {
            return brandID;
        }

        public ConfigBeanX getConfig() {
            return config;
        }

        public long getCreateUtc() {
            return createUtc;
        }

        public HwConfBean getHwConf() {
            return hwConf;
        }

        public IconBeanXX getIcon() {
            return icon;
        }

        public String getIconType() {
            return iconType;
        }

        public long getLastUpdateUtc() {
            return lastUpdateUtc;
        }

        public String getModel() {
            return model;
        }

        public NameBeanXX getName() {
            return name;
        }

        public PageTemplateConfigBean getPageTemplateConfig() {
            return pageTemplateConfig;
        }

        public int getProdCode() {
            return prodCode;
        }

        public String getProductID() {
            return productID;
        }

        public String getStatus() {
            return status;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getUserID() {
            return userID;
        }

        public void setBindUtc(long bindUtc) {
            this.bindUtc = bindUtc;
        }

        public void setBrandID(String brandID) {
            this.brandID = brandID;
        }

        public void setConfig(ConfigBeanX config) {
            this.config = config;
        }

        public void setCreateUtc(long createUtc) {
            this.createUtc = createUtc;
        }

        public void setHwConf(HwConfBean hwConf) {
            this.hwConf = hwConf;
        }

        public void setIcon(IconBeanXX icon) {
            this.icon = icon;
        }

        public void setIconType(String iconType) {
            this.iconType = iconType;
        }

        public void setLastUpdateUtc(long lastUpdateUtc) {
            this.lastUpdateUtc = lastUpdateUtc;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(NameBeanXX name) {
            this.name = name;
        }

        public void setPageTemplateConfig(PageTemplateConfigBean pageTemplateConfig) {
            this.pageTemplateConfig = pageTemplateConfig;
        }

        public void setProdCode(int prodCode) {
            this.prodCode = prodCode;
        }

        public void setProductID(String productID) {
            this.productID = productID;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUserID(String userID) {
            this.userID = userID;
        }

        /**
         * ConfigBeanX, HwConfBean and PageTemplateConfigBean declare no fields, so the only
         * information their getters give is whether an instance is present.
         */
        public static class ConfigBeanX {
        }

        public static class HwConfBean {
        }

        public static class IconBeanXX {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        public static class NameBeanXX {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        public static class PageTemplateConfigBean {
        }
    }

    /**
     * Holds three en/zh pair types of its own (CompanyBean, IconBeanX, NameBeanX); it has a
     * createUtc but no lastUpdateUtc, unlike AppBean and ProductsBean.
     */
    public static class BrandsBean {

        private String brandID;
        private CompanyBean company;
        private long createUtc;
        private IconBeanX icon;
        private String iconType;
        private NameBeanX name;
        private String status;
        private String userID;

        public String getBrandID() {
            return brandID;
        }

        public CompanyBean getCompany() {
            return company;
        }

        public long getCreateUtc() {
            return createUtc;
        }

        public IconBeanX getIcon() {
            return icon;
        }

        public String getIconType() {
            return iconType;
        }

        public NameBeanX getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public String getUserID() {
            return userID;
        }

        public void setBrandID(String brandID) {
            this.brandID = brandID;
        }

        public void setCompany(CompanyBean company) {
            this.company = company;
        }

        public void setCreateUtc(long createUtc) {
            this.createUtc = createUtc;
        }

        public void setIcon(IconBeanX icon) {
            this.icon = icon;
        }

        public void setIconType(String iconType) {
            this.iconType = iconType;
        }

        public void setName(NameBeanX name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUserID(String userID) {
            this.userID = userID;
        }

        /**
         * Same en/zh shape as IconBeanX and NameBeanX, but as a distinct class, so assigning a
         * company value to a name field fails to compile.
         */
        public static class CompanyBean {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        public static class IconBeanX {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }

        /**
         * Like the other en/zh pairs it holds two nullable strings with no fallback, so a caller
         * wanting one when the other is missing must pick it explicitly.
         */
        public static class NameBeanX {

            private String en;
            private String zh;

            public String getEn() {
                return en;
            }

            public String getZh() {
                return zh;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public void setZh(String zh) {
                this.zh = zh;
            }
        }
    }
}
