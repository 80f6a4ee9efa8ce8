/*
 * Holds the catalog metadata for one library item: name, display name, version, description,
 * categories, source files, type and subtype, two sets of tags and documentation links. It also
 * holds the item itself, or a getter that produces the item on demand. A card is either built
 * empty with create() and filled through setters, or copied from any ICatalogCard with
 * create(card). The copy reads the extra ICatalogCard2 data when the source offers it and defers
 * object lookup to the source card. getObject runs the getter once and keeps its result as the
 * item, and isLoaded and toString reflect whether that has happened.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CatalogCard implements ICatalogCard2 {

    private String name = null;
    private String displayName = null;
    private Version version = null;
    private String filePath = null;
    private String description = null;
    /**
     * Category names, trimmed by setCategories; the constructor starts this list empty so a copy
     * can addAll into it directly.
     */
    private List<String> categories;
    /**
     * Kept as path strings and turned back into File objects on each getSourceFiles call; null
     * until a setter runs, which getSourceFiles treats as empty.
     */
    private List<String> sourceFiles;
    /**
     * The loaded object, set directly by setItem or filled in by getObject from the getter.
     */
    private Object item = null;
    private Class<?> type = null;
    private Class<?> subtype = null;
    /**
     * Values for the fixed ECatalogCardTag keys; a tag absent from the map reads as null.
     */
    private Map<ECatalogCardTag, String> tagMap = new HashMap<>();
    /**
     * Free-form string tags keyed by name, listed by getTags2 in sorted key order.
     */
    private Map<String, String> tag2Map = new HashMap<>();
    private List<IElementClassDocumentationInfo.IDocumentUrl> documentUrls;
    private String factoryName;

    @Deprecated
    public interface ObjectGetter {

        public <T> T getObject(Class<T> klass);
    }

    public interface IObjectGetter {

        public <T> T getObject(Class<T> klass, IMessageLogger result);
    }

    /**
     * Produces the item lazily; getObject calls it at most once and then clears it, and while it
     * is set toString describes it in place of item.
     */
    private IObjectGetter objectGetter = null;

    /**
     * Only categories and documentUrls are created here; sourceFiles stays null until a setter
     * runs.
     */
    private CatalogCard() {
        categories = new ArrayList<>();
        documentUrls = new ArrayList<>();
    }

    public static CatalogCard create() {
        return new CatalogCard();
    }

    /**
     * Copies every field from the given card; a null card yields the same empty card as create().
     */
    public static CatalogCard create(final ICatalogCard card) {
        CatalogCard result = create();

        if (card != null) {
            result.name = card.getName();
            result.displayName = card.getDisplayName();
            // The version is rebuilt from its string form, so the card holds its own Version
            // object rather than the source's IVersion.
            result.setVersion(card.getVersion());
            result.description = card.getDescription();
            result.type = card.getType();
            result.subtype = card.getSubtype();
            result.setSourceFiles(card.getSourceFiles());
            // Only tags the source actually has are stored, so getTag keeps returning null for the
            // rest.
            for (ECatalogCardTag tag : ECatalogCardTag.values()) {
                String v = card.getTag(tag);
                if (v != null) {
                    result.tagMap.put(tag, v);
                }
            }

            Collection<String> cardCategories = card.getCategories();
            if (cardCategories != null) {
                result.categories.addAll(cardCategories);
            }

            // Nothing is fetched here: the wrapper asks the source card on the first getObject,
            // using the logger-aware call when the source is an ICatalogCard2.
            result.objectGetter = new IObjectGetter() {
                @Override
                public <T> T getObject(Class<T> klazz, IMessageLogger logger) {
                    T result;
                    if (card instanceof ICatalogCard2) {
                        result = ((ICatalogCard2) card).getObject(klazz, logger);
                    } else {
                        result = card.getObject(klazz);
                    }
                    return result;
                }
            };

            // Card file, factory name, string tags and document links exist only on ICatalogCard2,
            // so a plain ICatalogCard leaves them unset.
            if (card instanceof ICatalogCard2) {
                ICatalogCard2 card2 = (ICatalogCard2) card;
                result.filePath = card2.getCardFile();
                result.factoryName = card2.getFactoryName();

                for (String tag2 : card2.getTags2()) {
                    String v = card2.getTag2(tag2);
                    result.setTag2(tag2, v);
                }

                List<IElementClassDocumentationInfo.IDocumentUrl> cardDocumentUrls = card2.getDocumentUrls();
                if (cardDocumentUrls != null) {
                    result.documentUrls.addAll(cardDocumentUrls);
                }
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getCardFile() {
        return getFilePath();
    }

    @Override
    public String getName() {
        return name;
    }

    protected Object getItem() {
        return item;
    }

    @Override
    public IVersion getVersion() {
        return version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public void setObjectGetter(IObjectGetter objectGetter) {
        this.objectGetter = objectGetter;
    }

    /**
     * Goes through the version's string form so any IVersion implementation becomes a Version;
     * null clears the version.
     */
    public void setVersion(IVersion version) {
        if (version == null) {
            this.version = null;
        } else {
            String svers = Version.toString(version);
            this.version = Version.create(svers);
        }
    }

    /**
     * Same as setVersion but parses a version string directly; null clears it.
     */
    public void setVersionS(String version) {
        if (version == null) {
            this.version = null;
        } else {
            this.version = Version.create(version);
        }
    }

    /**
     * Builds a multi-line debug dump; kind is the simple name of type followed directly by the
     * simple name of subtype, so Foo and Bar give FooBar.
     */
    @Override
    public String toString() {
        String result = "";
        String kind = "";

        if (type != null) {
            kind += type.getSimpleName();
        }

        if (subtype != null) {
            kind += subtype.getSimpleName();
        }

        result += "name: " + name + "\n";
        result += "kind: " + kind + "\n";
        result += "version: " + version + "\n";
        result += "filePath: " + filePath + "\n";
        result += "description: " + description + "\n";
        result += "categories: " + AltString.join(categories, ",") + "\n";

        for (String key : getTags2()) {
            result += "   " + key + " => " + getTag2(key) + "\n";
        }

        // Enum tags come after the sorted string tags and use -> instead of => so the two kinds
        // can be told apart; unset enum tags are skipped.
        for (ECatalogCardTag key : ECatalogCardTag.class.getEnumConstants()) {
            String v = getTag(key);
            if (v != null) {
                result += "   " + key + " -> " + v + "\n";
            }
        }

        result += "object: ";

        // A pending getter is described rather than invoked, so printing a card never triggers
        // loading.
        if (objectGetter != null) {
            result += "(delagated to a " + objectGetter.getClass().getName() + ")\n";
            result += objectGetter.toString() + "\n";
        } else if (item != null) {
            result += item + "\n\n";
        } else {
            result += "null\n";
        }
        return result;
    }

    @Override
    public String getTag(ECatalogCardTag tagName) {
        return tagMap.get(tagName);
    }

    public Map<ECatalogCardTag, String> getTags() {
        return tagMap;
    }

    /**
     * Stores the given map itself, so later changes to that map show through getTag.
     */
    public void setTags(Map<ECatalogCardTag, String> tagMap) {
        this.tagMap = tagMap;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getSubtype() {
        return subtype;
    }

    public void setSubtype(Class<?> subtype) {
        this.subtype = subtype;
    }

    public void setType(Class type) {
        this.type = type;
    }

    /**
     * Varargs form; a null array becomes a null list, which the collection overload turns into an
     * empty category list.
     */
    public void setCategories(String... categories) {
        List<String> categoriesList = null;
        if (categories != null) categoriesList = Arrays.asList(categories);
        setCategories(categoriesList);
    }

    public void setCategories(Collection<String> categories) {
        // Replaces the list rather than appending to it; each name is trimmed, so " memory " is
        // stored as "memory".
        this.categories = new ArrayList<String>();
        if (categories != null) {
            for (String c : categories) {
                c = c.trim();
                this.categories.add(c);
            }
        }
    }

    @Override
    public List<String> getCategories() {
        return categories;
    }

    public String getAuthorship() {
        return null; // todo: add this
    }

    /**
     * Both overloads start a fresh list; this one copies path strings as given, while the File
     * overload stores absolute paths and skips null entries.
     */
    public void setSourceFiles(List<String> sourceFiles) {
        this.sourceFiles = new ArrayList<String>();
        if (sourceFiles != null) {
            this.sourceFiles.addAll(sourceFiles);
        }
    }

    public void setSourceFiles(Collection<File> sourceFiles) {
        this.sourceFiles = new ArrayList<String>();
        if (sourceFiles != null) {
            for (File sourceFile : sourceFiles) {
                if (sourceFile != null)
                    this.sourceFiles.add(AltFile.getAbsolutePath(sourceFile));
            }
        }
    }

    /**
     * Builds a new list on each call, so changes to it do not reach the card.
     */
    @Override
    public Collection<java.io.File> getSourceFiles() {
        List<java.io.File> result = new ArrayList<java.io.File>();
        if (sourceFiles != null) {
            for (String sourceFile : sourceFiles) {
                java.io.File f = new java.io.File(sourceFile);
                result.add(f);
            }
        }
        return result;
    }

    @Override
    public <T> T getObject(Class<T> clazz) {
        // A fresh logger is created here and not returned, so messages from the getter do not
        // reach the caller.
        IMessageLogger logger = MessageLogger.create();
        return getObject(clazz, logger);
    }

    @Override
    public <T> T getObject(Class<T> clazz, IMessageLogger logger) {
        if (objectGetter != null) {
            // The getter runs only once; clearing it makes later calls return the stored item even
            // when the first call returned null. Because the cast is unchecked, a later call with
            // a different class still receives the first object.
            item = objectGetter.getObject(clazz, logger);
            objectGetter = null;
        }
        return (T) item;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

    /**
     * Formats any card as an indented summary; the card's type must be non-null, because its
     * simple name is read without a check.
     */
    public static String toString(final ICatalogCard card) {
        String result = "";

        Class<?> type = card.getType();
        String typeS = type.getSimpleName();

        Class<?> subtype = card.getSubtype();
        String subtypeS = null;
        if (subtype != null) {
            subtypeS = subtype.getSimpleName();
        }

        IVersion version = card.getVersion();
        String versionS = "";
        if (version != null) {
            versionS = version.getShortString();
        }

        String tagsS = "";
        // Each set tag becomes its enum name, =, and its quoted value; pairs are joined with
        // commas in enum declaration order.
        for (ECatalogCardTag aTag : ECatalogCardTag.values()) {
            String tagValue = card.getTag(aTag);
            if (tagValue != null) {
                String tagS = aTag.name() + "=" + AltString.quote(tagValue);
                if (tagsS.length() > 0) tagsS += ", ";
                tagsS += tagS;
            }
        }

        result += "          " + AltString.quote(card.getName()) + "\n";
        result += "     type: ";
        // With a subtype the line reads Subtype/Type, for example Bar/Foo; without one it reads
        // just Foo.
        if (subtypeS != null) result += subtypeS + "/";
        result += typeS + "\n";

        String categoriesS = AltString.join(card.getCategories(), ", ");

        result += "  version: " + versionS + "\n";
        result += "     tags: " + tagsS + "\n";
        result += "     cats: " + categoriesS + "\n";
        result += "  display: " + AltString.quote(card.getDisplayName()) + "\n";
        return result;
    }

    @Override
    public String getTag2(String key) {
        return tag2Map.get(key);
    }

    @Override
    public List<String> getTags2() {
        // Returns a sorted copy of the keys, so the order is stable and callers may modify the
        // list.
        List<String> result = new ArrayList<>();
        result.addAll(tag2Map.keySet());
        Collections.sort(result);
        return result;
    }

    public void setTag2(String key, String value) {
        tag2Map.put(key, value);
    }

    /**
     * Takes the given map itself, replacing all earlier string tags.
     */
    public void setTags2(Map<String, String> tag2Map) {
        this.tag2Map = tag2Map;
    }

    /**
     * Stores the value under the enum constant's name; a null key is ignored.
     */
    public void setTag2(Enum key, String value) {
        if (key != null) {
            setTag2(key.name(), value);
        }
    }

    /**
     * Stores the boolean as the text true or false.
     */
    public void setTag2(Enum key, boolean value) {
        setTag2(key, "" + value);
    }

    @Override
    public boolean hasExtension(Class clazz) {
        return false;
    }

    @Override
    public <T> T getExtension(Class<T> clazz) {
        return null;
    }

    @Override
    public boolean isLoaded() {
        // True only when an item is present and is an instance of the card's type; when an item is
        // set, type must be non-null.
        boolean isLoaded = false;

        if (item != null) {
            Class<?> itemClass = item.getClass();
            isLoaded = type.isAssignableFrom(itemClass);
        }

        return isLoaded;
    }

    @Override
    public List<IElementClassDocumentationInfo.IDocumentUrl> getDocumentUrls() {
        return documentUrls;
    }

    public void setDocumentUrls(List<IElementClassDocumentationInfo.IDocumentUrl> documents) {
        // A null argument becomes an empty list, and the list is copied so the caller's list is
        // not shared.
        if (documents == null) {
            documents = Collections.emptyList();
        }

        documentUrls = new ArrayList<>(documents);
    }

    public void addDocumentUrl(String title, IElementClassDocumentationInfo.IDocumentUrl.EDocType docType, String url) {
        // The DocumentUrl constructor takes the url before the doc type, which is the reverse of
        // this method's parameter order.
        DocumentUrl du = new DocumentUrl(title, url, docType);
        documentUrls.add(du);
    }

    public void removeDocumentUrl(IElementClassDocumentationInfo.IDocumentUrl doc) {
        documentUrls.remove(doc);
    }

    /**
     * convenience for getting tag2
     *
     * @return the tag2 value, or null if the card is not an ICatalogCard2
     */
    public static String getTag2(ICatalogCard card, String tag2Key) {
        String result = null;
        if (card instanceof ICatalogCard2) {
            ICatalogCard2 card2 = (ICatalogCard2) card;
            result = card2.getTag2(tag2Key);
        }
        return result;
    }


    public static boolean getTag2Boolean(ICatalogCard card, String tag2Key) {
        // Reads the tag through getTag2, so a card that is not an ICatalogCard2 passes null to
        // AltString.stringToBoolean.
        String value = getTag2(card, tag2Key);
        return AltString.stringToBoolean(value);
    }

    public void setFactoryName(String factoryName) {
        this.factoryName = factoryName;
    }

    @Override
    public String getFactoryName() {
        return factoryName;
    }
}
