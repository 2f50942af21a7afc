/*
 * Declares the model classes that the tests register with SmartDatabase. Each one extends
 * SmartModel, names its table with TableName and maps public or private fields to columns with
 * Column. Person, Pet, Reading, Note and Player cover integer, autoincrement, composite and
 * private keys, references between models, and column constraints. BadKey, BadType and Orphan are
 * each expected to make open fail. Updater records the versions that an upgrade passes to it.
 */
package com.jb.smartkit.smartdatabase;

import android.database.sqlite.SQLiteDatabase;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.SmartModel;

import java.util.Date;
import java.util.List;

/**
 * Models a caller would declare, for the tests
 */
public final class Models {

    @TableName("person")
    public static class Person extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public int id;
        @Column("name")
        public String name;
        @Column("age")
        public int age;

        public Person() {
        }

        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Has one column for each supported field type. The Person field becomes an owner_id column
     * with a foreign key to person. The autoIncrement key puts AUTOINCREMENT into the table's SQL.
     */
    @TableName("pet")
    public static class Pet extends SmartModel {
        @Column(value = "id", primaryKey = true, autoIncrement = true)
        public long id;
        @Column("name")
        public String name;
        @Column("legs")
        public short legs;
        @Column("weight")
        public double weight;
        @Column("height")
        public Float height;
        @Column("vaccinated")
        public boolean vaccinated;
        @Column("born")
        public Date born;
        @Column("photo")
        public byte[] photo;
        @Column("owner")
        public Person owner;
    }

    /**
     * The three key columns form one composite primary key. On insert, the tests expect the String
     * key to get a random UUID, the Date key the current time and the double key a nonzero value.
     */
    @TableName("reading")
    public static class Reading extends SmartModel {
        @Column(value = "sensor", primaryKey = true)
        public String sensor;
        @Column(value = "at", primaryKey = true)
        public Date at;
        @Column(value = "value", primaryKey = true)
        public double value;
        @Column("unit")
        public String unit;
    }

    /**
     * A boolean primary key is refused at open.
     */
    @TableName("bad_key")
    public static class BadKey extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public boolean id;
    }

    /**
     * List is not a supported column type, so opening this model fails.
     */
    @TableName("bad_type")
    public static class BadType extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public int id;
        @Column("tags")
        public List<String> tags;
    }

    @TableName("stranger")
    public static class Stranger extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public int id;
    }

    /**
     * Opened without Stranger, so the reference has no table to point at and open fails.
     */
    @TableName("orphan")
    public static class Orphan extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public int id;
        @Column("stranger")
        public Stranger stranger;
    }

    /**
     * fetchByPrivateKey expects fetch to work through this private key field and private no-arg
     * constructor.
     */
    @TableName("note")
    public static class Note extends SmartModel {
        @Column(value = "id", primaryKey = true)
        private long id;
        @Column("text")
        public String text;

        private Note() {
        }

        public Note(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * notNull refuses a null name, and unique lets a later row with the same name take the old
     * one's place. check refuses a negative rank, and defaultValue becomes the column's stored
     * default of 0.
     */
    @TableName("player")
    public static class Player extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public int id;
        @Column(value = "name", notNull = true, unique = true)
        public String name;
        @Column(value = "rank", check = "(rank >= 0)", defaultValue = "0")
        public int rank;

        public Player() {
        }

        public Player(String name, int rank) {
            this.name = name;
            this.rank = rank;
        }
    }

    public static class Updater {
        /**
         * Holds the old and new version of the last upgrade. It is static so a test can read it
         * after open returns.
         */
        static int[] versions;

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            versions = new int[]{oldVersion, newVersion};
        }
    }
}
