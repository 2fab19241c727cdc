/*
 * Three static helpers classify the current bus by the exact text of MainActivity.busName. A null
 * name makes each switch throw NullPointerException.
 */
package de.talvanor.ibiscontrol;

public class ModelUtils {


    /**
     * Returns false only for the three names listed. Any other name, including "MAN SD200
     * (Drucker/Rollband)", counts as unlisted.
     */
    public static boolean isUnlistedModel(){
        boolean unlistedModels = false;

        switch (MainActivity.busName){
            case "MAN SD200":
            case "MAN SD200 (Rollband)":
            case "MAN SD202":
                unlistedModels = false;
                break;
            default:
                unlistedModels = true;
                break;
        }

        return unlistedModels;
    }

    /**
     * True only for the two names containing "Rollband". Matching is exact, so any difference in
     * case or spacing returns false.
     */
    public static boolean isRollbandModel(){
        boolean rollbandModels = false;

        switch (MainActivity.busName){
            case "MAN SD200 (Rollband)":
            case "MAN SD200 (Drucker/Rollband)":
                rollbandModels = true;
                break;
            default:
                rollbandModels = false;
        }

        return rollbandModels;
    }

    public static void chooseModel(){
        String busName = MainActivity.busName;

        // This default stays when no case matches, so "MAN SD200 (Rollband)" or an unknown name
        // sets busModel to "MAN SD202".
        MainActivity.busModel = "MAN SD202";

        switch (busName){
            case "MAN NG272":
                MainActivity.busModel = "MAN NG272";
                break;
            case "MB O530 (G) (3 Türen)":
                MainActivity.busModel = "MB O530 (G) (3 Türen)";
                break;
            case "MB O530/520 (2 Türen)":
                MainActivity.busModel = "MB O530/520 (2 Türen)";
                break;
            case "MB O530 G (4 Türen)":
                MainActivity.busModel = "MB O530 G (4 Türen)";
                break;
            case "Solaris Urbino 12":
                MainActivity.busModel = "Solaris Urbino 12";
                break;
            case "Solaris Urbino 18":
                MainActivity.busModel = "Solaris Urbino 18";
                break;
            // These three names share one case and are copied unchanged as the model.
            case "O305":
            case "O405":
            case "Lions City":
                MainActivity.busModel = busName;
                break;

        }
    }
}
