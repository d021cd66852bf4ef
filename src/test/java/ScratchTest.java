import org.junit.Test;
public class ScratchTest {
    @Test
    public void explore() throws Exception {
        BattleTest.startMission("0", "0");
        Emulator.paint(20);
        Object battle = Emulator.get("battle");
        java.lang.reflect.Field f = battle.getClass().getDeclaredField("lines"); f.setAccessible(true);
        String[][] lines = (String[][]) f.get(battle);
        System.out.println("LINES " + lines.length + " " + java.util.Arrays.deepToString(lines));
    }
}
