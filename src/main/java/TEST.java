/**
 * Prints 6002, the string with every non-digit character removed by the regex \D.
 */
public class TEST {
    public static void main(String[] args) {
        System.out.println("60-0-2".replaceAll("\\D", ""));
    }
}
