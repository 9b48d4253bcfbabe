public class Try {
    static Phone p;
    static Object hero;
    static String pos() throws Exception {
        String s = (p.memberInt(hero, "x") >> 8) + "," + (p.memberInt(hero, "y") >> 8) + " hp " + p.memberInt(hero, "health") + " st " + p.memberInt(hero, "state") + " scr " + p.screen() + " | ";
        Object[] acts = (Object[]) p.get("GameCanvas", "actors");
        for (Object o : acts) if (p.memberInt(o, "slot") >= 0 && p.memberInt(o, "type") == 1) s += (p.memberInt(o, "x") >> 8) + "," + (p.memberInt(o, "y") >> 8) + " ";
        return s;
    }
    public static void main(String[] a) throws Exception {
        p = Phone.start();
        p.toMenu(Phone.LEFT_SOFT);
        p.newGame(0);
        hero = p.get("GameCanvas", "hero");
        p.down(Phone.DOWN); Thread.sleep(3100); p.up(Phone.DOWN);
        p.down(Phone.RIGHT);
        for (int i = 0; i < 30; i++) { Thread.sleep(200); System.out.println(pos()); }
        p.stop();
        System.exit(0);
    }
}
