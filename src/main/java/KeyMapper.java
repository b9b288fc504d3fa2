/**
 * turns device key codes into the game's key codes: 2 up, 8 down, 4 left, 6 right, 5 fire,
 * 10 left soft key, 11 right soft key, 1 3 7 9 as such, -1 for any other key. Both the digit
 * keys and the arrow/select keys are accepted; the negative codes are the emulator's.
 */
public class KeyMapper {

    public static int map(int keyCode) {
        switch (keyCode) {
            case '2':
            case -1:
                return 2;
            case '8':
            case -2:
                return 8;
            case '4':
            case -3:
                return 4;
            case '6':
            case -4:
                return 6;
            case '5':
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 11;
            case '1':
                return 1;
            case '3':
                return 3;
            case '7':
                return 7;
            case '9':
                return 9;
            default:
                return -1;
        }
    }
}
