/*
 * Describes a game account as a record and stores it in NBT: Account.loader turns one account into
 * a CompoundTag and back, and Collection keeps the launcher's accounts in a static list whose own
 * loader writes and rebuilds the whole list through Account.loader. The identifier, not the
 * username or game UUID, decides which entries count as the same account: add replaces by
 * identifier, and remove and resolve match by it. get, add, remove and resolve are synchronized on
 * the Collection class, so those calls change or read the list one at a time.
 */
package calderia.loli.minecraft.auth;

import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.interfaces.NbtLoader;

/**
 * A game account: the name and session the game is started with, the backend's properties, and the
 * launcher's own identifier for it.
 */
public record Account(String username, String token, UUID uuid, Map<String, String> properties, UserType userType,
                      String xboxUserId, UUID identifier) {
    public static final NbtLoader<Account, CompoundTag> loader = new NbtLoader<>() {
        @Override
        public Account load(CompoundTag tag) {
            // Each property value is read back as the string form of its tag's value, whatever the
            // tag type.
            Map<String, String> properties = new HashMap<>();
            // When getCompound gives null, the account loads with an empty property map.
            CompoundTag propertyTag = tag.getCompound("properties");
            if (propertyTag != null) {
                propertyTag.getValue().forEach((key, value) -> properties.put(key, String.valueOf(value.getValue())));
            }
            // uuid and identifier must be valid UUID strings and userType an enum constant name,
            // or UUID.fromString and valueOf throw IllegalArgumentException. xboxUserId is
            // optional, matching save, which writes it only when it is non-null.
            return new Account(string(tag, "username"), string(tag, "token"), UUID.fromString(string(tag, "uuid")), properties,
                    UserType.valueOf(string(tag, "userType")), tag.contains("xboxUserId") ? string(tag, "xboxUserId") : null,
                    UUID.fromString(string(tag, "identifier")));
        }

        @Override
        public CompoundTag save(Account account) {
            CompoundTag tag = new CompoundTag();
            tag.putString("username", account.username());
            tag.putString("token", account.token());
            tag.putString("uuid", account.uuid().toString());
            // The enum name is stored, not its argument, because MOJANG and YGGDRASIL share the
            // argument "mojang" and could not be told apart on load.
            tag.putString("userType", account.userType().name());
            if (account.xboxUserId() != null) {
                tag.putString("xboxUserId", account.xboxUserId());
            }
            tag.putString("identifier", account.identifier().toString());
            Map<String, Tag> properties = new HashMap<>();
            if (account.properties() != null) {
                // Each value becomes a StringTag named by its key; a null properties map saves an
                // empty compound.
                account.properties().forEach((key, value) -> properties.put(key, new StringTag(key, value)));
            }
            tag.putCompound("properties", properties);
            return tag;
        }

        private static String string(CompoundTag tag, String key) {
            return tag.getString(key).getValue();
        }
    };

    public enum UserType {
        /**
         * YGGDRASIL passes the same user_type argument as MOJANG.
         */
        MSA("msa"), LEGACY("legacy"), MOJANG("mojang"), YGGDRASIL("mojang");

        /**
         * The game's user_type argument.
         */
        public final String argument;

        UserType(String argument) {
            this.argument = argument;
        }
    }

    /**
     * The launcher's accounts, in the order they were added.
     */
    @ObjectCollection
    @StaticClass
    public static final class Collection {
        /**
         * Loading replaces the whole list: it clears it, then adds each saved tag in order through
         * add. If two tags share an identifier, only the later one is kept, at the end of the
         * list.
         */
        public static final NbtLoader<Void, ListTag<CompoundTag>> loader = new NbtLoader<>() {
            @Override
            public Void load(ListTag<CompoundTag> tag) {
                accounts.clear();
                for (CompoundTag accountTag : tag) {
                    add(Account.loader.load(accountTag));
                }
                return null;
            }

            @Override
            public ListTag<CompoundTag> save(Void object) {
                ListTag<CompoundTag> tag = new ListTag<>();
                get().forEach(account -> tag.add(Account.loader.save(account)));
                return tag;
            }
        };
        private static final List<Account> accounts = new ArrayList<>();

        private Collection() {
        }

        public static synchronized List<Account> get() {
            // Returns an unmodifiable snapshot; accounts added or removed later do not show in it.
            return List.copyOf(accounts);
        }

        /**
         * An account with the same identifier is replaced.
         */
        public static synchronized void add(Account account) {
            // Removing first keeps one entry per identifier; a replacement goes to the end of the
            // list, not to the old entry's place.
            remove(account);
            accounts.add(account);
        }

        public static synchronized void remove(Account account) {
            // Matches by identifier only, so any Account with the same identifier removes the
            // stored one, whatever its other fields.
            accounts.removeIf(existing -> existing.identifier().equals(account.identifier()));
        }

        public static synchronized Account resolve(UUID identifier) {
            // Null when no account has this identifier.
            return accounts.stream().filter(account -> account.identifier().equals(identifier)).findFirst().orElse(null);
        }
    }
}
