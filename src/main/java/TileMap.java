// A cursor over a byte array; the array is wrapped, never copied, so writes through it land in
// the caller's buffer (the settings record).
public class TileMap {
   byte[] data;
   int position;

   TileMap(byte[] data) {
      // Keeps the array itself, with position starting at 0.
      this.data = data;
      this.position = 0;
   }
}
