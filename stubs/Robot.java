// Stand-in for the HexaBot robot: reads the controller's command stream on standard input,
// logs each command on its own line to standard error and answers "OK <command>" on standard output.
// `!`, `Z` and `+` are commands of one character; every other command ends with `.`.

public class Robot
{
  public static void main(String[] args) throws Exception
  {
    StringBuilder cmd = new StringBuilder();
    int c;
    while ((c = System.in.read()) >= 0) {
      cmd.append((char) c);
      if (cmd.length() == 1 && "!Z+".indexOf(c) >= 0 || c == '.') {
        System.err.println(cmd);
        System.out.print("OK " + cmd + "\n");
        System.out.flush();
        cmd.setLength(0);
      }
    }
  }
}
