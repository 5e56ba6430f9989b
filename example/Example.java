import com.comscore.collections.cds.map.String2IntMap;

/** Puts a few pairs in a String2IntMap, compacts it and looks up two keys. */
public class Example {
    public static void main(String[] args) throws Exception {
        String2IntMap map = new String2IntMap();
        map.put("pear", 3);
        map.put("apple", 1);
        map.put("kiwi", 2);
        map.compact();
        System.out.println("apple -> " + map.get("apple"));
        System.out.println("plum -> " + map.get("plum"));
    }
}
