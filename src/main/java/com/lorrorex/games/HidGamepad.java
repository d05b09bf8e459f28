/*
 * Parses a HID report descriptor holding one joystick or gamepad application collection into a
 * flat list of input fields with bit offsets, then decodes raw input reports against that list.
 * parse walks the short items once. It keeps the global state in a Globals value with a push/pop
 * stack, queues local usages until the next main item, and sums input bits per report ID. Those
 * sums become the exact byte lengths that decode later demands. Fields keep descriptor order, and
 * decode fills only the keys of fields belonging to the report's ID.
 */
package com.lorrorex.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded HID report descriptor parser for a single top-level Joystick/Gamepad
 * Application collection. Only fixed-size variable inputs on the Button page
 * (usages 1..32) and Generic Desktop X..Hat switch are accepted; vendor pages
 * are skipped and any other topology or usage is rejected.
 */
public final class HidGamepad {
  public static final int MAX_DESCRIPTOR = 4096;
  public static final int MAX_REPORT = 512;
  private static final int MAX_FIELDS = 64;
  private static final int MAX_USAGES = 128;
  private static final int MAX_COLLECTIONS = 16;
  /**
   * Leaves one byte of MAX_REPORT for a report ID, so a report's payload is at most 511 bytes, or
   * 4088 bits.
   */
  private static final int MAX_TOTAL_REPORT_BITS = (MAX_REPORT - 1) * 8;

  public final List<Field> fields;
  public final boolean numbered;
  /**
   * Expected report length in bytes per report ID, ID byte included; the key is 0 when the
   * descriptor declares no IDs.
   */
  private final Map<Integer, Integer> lengths;

  private HidGamepad(List<Field> fields, Map<Integer, Integer> lengths, boolean numbered) {
    this.fields = Collections.unmodifiableList(fields);
    this.lengths = Collections.unmodifiableMap(lengths);
    this.numbered = numbered;
  }

  /**
   * One value in a report: its bit offset within the payload after any ID byte, its width, usage
   * page and usage, and the logical range it must satisfy.
   */
  public static final class Field {
    public final int report, offset, bits, page, usage, min, max;
    public final boolean nullable;
    public int collection;
    /**
     * Set by parse when another field shares this page and usage, so key() adds report, collection
     * and offset to keep the map keys apart.
     */
    private boolean distinct;
    Field(int report, int offset, int bits, int page, int usage, int min, int max, boolean nullable) {
      this.report = report;
      this.offset = offset;
      this.bits = bits;
      this.page = page;
      this.usage = usage;
      this.min = min;
      this.max = max;
      this.nullable = nullable;
    }
    public String key() {
      // Example: a lone X axis is "1:48"; two X axes at offsets 0 and 16 in report 1, collection
      // 2, become "1:2:0:1:48" and "1:2:16:1:48".
      return (distinct ? report + ":" + collection + ":" + offset + ":" : "")
          + page + ":" + usage;
    }
  }

  /**
   * Global item state; copy() gives the independent snapshot that Push stores and Pop restores.
   */
  private static final class Globals {
    int page, min, max, size, count, id;
    Globals copy() {
      Globals g = new Globals();
      g.page = page; g.min = min; g.max = max; g.size = size; g.count = count; g.id = id;
      return g;
    }
  }

  private static IllegalArgumentException bad(String detail) {
    return new IllegalArgumentException("HID não suportado: " + detail);
  }

  public static HidGamepad parse(byte[] d) {
    if (d == null || d.length == 0 || d.length > MAX_DESCRIPTOR) throw bad("tamanho do descritor");
    Globals g = new Globals();
    ArrayDeque<Globals> stack = new ArrayDeque<>();
    List<Integer> pending = new ArrayList<>();
    Map<Integer, Integer> reportBits = new LinkedHashMap<>();
    List<Field> fields = new ArrayList<>();
    ArrayDeque<Integer> collections = new ArrayDeque<>();
    int i = 0, collectionDepth = 0, topLevel = 0, nextCollection = 0;
    int rangeMin = -1, rangeMax = -1;
    boolean hadId = false, joystick = false;
    while (i < d.length) {
      // Short item prefix: the low two bits give the data size (code 3 means four bytes), bits 2
      // and 3 the type, and the high four bits the tag.
      int prefix = d[i++] & 255;
      if (prefix == 0xFE) throw bad("item longo");
      int size = prefix & 3; if (size == 3) size = 4;
      if (i + size > d.length) throw bad("item truncado");
      long value = 0;
      // Data is little-endian and read unsigned; signed() sign-extends it where needed.
      for (int b = 0; b < size; b++) value |= (long) (d[i++] & 255) << (8 * b);
      int type = (prefix >> 2) & 3, tag = prefix >> 4;
      if (type == 1) { // global
        switch (tag) {
          case 0: if (value > 0xFFFF) throw bad("usage page"); g.page = (int) value; break;
          // Logical Minimum, sign-extended from its own size: a one-byte 0x81 gives -127.
          case 1: g.min = signed(value, size); break;
          case 2: // logical maximum, read as signed when the minimum is negative
            if (g.min >= 0 && value > Integer.MAX_VALUE) throw bad("limite lógico");
            // The sign of the current minimum decides: with min -127 a one-byte 0x7F stays 127,
            // and with min 0 a one-byte 0xFF reads 255 rather than -1, so Logical Minimum must
            // precede Logical Maximum.
            g.max = g.min < 0 ? signed(value, size) : (int) value; break;
          case 7: g.size = (int) value; if (value > 32) throw bad("campo maior que 32 bits"); break;
          case 8:
            if (value < 1 || value > 255) throw bad("report ID");
            g.id = (int) value;
            hadId = true;
            break;
          case 9: if (value > 128) throw bad("report count"); g.count = (int) value; break;
          case 10: if (stack.size() >= 8) throw bad("pilha global"); stack.push(g.copy()); break;
          // Pop replaces the whole global state, report ID included.
          case 11: if (stack.isEmpty()) throw bad("pop global"); g = stack.pop(); break;
          default:
            // Tags above Pop are reserved; the remaining known globals are ignored.
            if (tag > 11) throw bad("item global reservado");
            break;
        }
        continue;
      }
      if (type == 2) { // local
        // A four-byte usage carries its own page in the high 16 bits; shorter ones take the page
        // current at this item, so a Usage Page placed after its Usage does not apply to it.
        int usage = size == 4 ? (int) value : (g.page << 16) | (int) value;
        if (tag == 0) {
          if (pending.size() >= MAX_USAGES) throw bad("usages demais");
          pending.add(usage);
        } else if (tag == 1) rangeMin = usage;
        else if (tag == 2) rangeMax = usage;
        else if (tag == 10) throw bad("delimiter");
        continue;
      }
      // Type 3 is reserved; type 0 items are main items.
      if (type != 0) throw bad("item reservado");
      if (tag == 10) {
        int id = ++nextCollection;
        collections.push(id);
        collectionDepth++;
        if (collectionDepth > MAX_COLLECTIONS) throw bad("coleções demais");
        // Collection data 1 is Application; every Application collection at any depth counts
        // toward topLevel, so a second one always fails.
        if (value == 1) { // Application top-level
          topLevel++;
          int use = pending.isEmpty() ? -1 : pending.get(0);
          // Only the first queued usage is checked: Generic Desktop Joystick (4) or Game Pad (5).
          joystick = topLevel == 1 && (use == 0x00010004 || use == 0x00010005);
          if (!joystick) throw bad("coleção não exclusiva de joystick/gamepad");
        }
      } else if (tag == 12) {
        collectionDepth--;
        if (collectionDepth < 0) throw bad("fim de coleção");
        collections.pop();
      }
      else if (tag == 8) { // input
        if (!joystick || collectionDepth <= 0 || g.size < 1 || g.count < 1) throw bad("input fora de gamepad");
        // rid is the bit offset where this input item starts within its report.
        int rid = reportBits.getOrDefault(g.id, 0);
        long end = (long) rid + (long) g.size * (long) g.count;
        if (end > MAX_TOTAL_REPORT_BITS) throw bad("relatório grande");
        reportBits.put(g.id, (int) end);
        // Constant items are padding: their bits already count toward the report length, but no
        // field is made and the locals are dropped, as at the loop's end.
        if ((value & 1) != 0) { pending.clear(); rangeMax = rangeMin = -1; continue; }
        // Data items must be Variable (bit 1), Absolute (bit 2 clear) and not Buffered Bytes (bit
        // 8).
        if ((value & 2) == 0 || (value & 4) != 0 || (value & 0x100) != 0) throw bad("array, relativo ou buffered input");
        if (g.min >= g.max) throw bad("intervalo lógico");
        if (rangeMin != -1) {
          if (rangeMax < rangeMin || rangeMax - rangeMin > 127 || (rangeMin >>> 16) != (rangeMax >>> 16)) throw bad("usage range");
          // A range adds at most 128 usages, all on one page, after any single usages.
          for (int u = rangeMin; u <= rangeMax; u++) pending.add(u);
        }
        if (pending.isEmpty()) throw bad("input sem usage");
        for (int n = 0; n < g.count; n++) {
          // When Report Count exceeds the usages, the last usage repeats: usages X, Y with count 3
          // give X, Y, Y.
          int u = pending.get(Math.min(n, pending.size() - 1));
          int page = u >>> 16, uid = u & 0xFFFF;
          // Vendor-page values get no field, though their bits stay in the length and in later
          // offsets.
          if (page >= 0xFF00) continue;
          boolean button = page == 9 && uid >= 1 && uid <= 32;
          boolean hat = page == 1 && uid == 0x39;
          // Hat switch (0x39) also falls in the axis range, so it passes both tests.
          boolean axis = page == 1 && uid >= 0x30 && uid <= 0x39;
          if (!(button || hat || axis)) throw bad("usage " + Integer.toHexString(u));
          if (page == 9 && (g.min != 0 || g.max != 1)) throw bad("botão não binário");
          if (hat && (g.max - g.min) != 7) throw bad("hat não octogonal");
          // The logical range must fit the field width: 8 bits with a negative minimum allow
          // -128..127, and 8 bits with a non-negative minimum allow 0..255.
          long rangeLo = g.min < 0 ? -(1L << (g.size - 1)) : 0L;
          long rangeHi = (1L << (g.min < 0 ? g.size - 1 : g.size)) - 1;
          if (g.min < rangeLo || g.max > rangeHi) throw bad("limites não cabem no campo");
          // Element n starts n widths after rid: count 4 of size 8 starting at bit 16 gives
          // offsets 16, 24, 32 and 40.
          Field field = new Field(g.id, rid + g.size * n, g.size, page, uid, g.min, g.max, (value & 64) != 0);
          field.collection = collections.peek();
          fields.add(field);
          if (fields.size() > MAX_FIELDS) throw bad("campos demais");
        }
      } else if (tag != 9 && tag != 11) throw bad("item principal reservado");
      // Local items apply to one main item only, so they are cleared after each.
      pending.clear(); rangeMin = rangeMax = -1;
    }
    if (collectionDepth != 0 || !stack.isEmpty() || topLevel != 1 || fields.isEmpty()) throw bad("coleção incompleta");
    // Inputs declared before any Report ID land under ID 0, which cannot share a report stream
    // with numbered reports.
    if (hadId && reportBits.containsKey(0)) throw bad("IDs misturados com relatório sem ID");
    // Quadratic, but bounded by MAX_FIELDS.
    for (Field outer : fields) for (Field inner : fields)
      if (inner != outer && inner.page == outer.page && inner.usage == outer.usage) {
        outer.distinct = true;
      }
    Map<Integer, Integer> lengths = new LinkedHashMap<>();
    for (Map.Entry<Integer, Integer> e : reportBits.entrySet()) {
      // Bits round up to bytes, plus one byte for the ID: 20 bits with IDs give 3 + 1 = 4 bytes.
      lengths.put(e.getKey(), (e.getValue() + 7) / 8 + (hadId ? 1 : 0));
    }
    return new HidGamepad(fields, lengths, hadId);
  }

  /** Decodes a fixed-size HID input report into raw field values keyed by {@link Field#key()}. */
  public boolean decode(byte[] report, Map<String, Integer> values) {
    if (report == null || report.length == 0) return false;
    // Numbered reports start with the ID byte; otherwise every report is ID 0.
    int id = numbered ? report[0] & 255 : 0;
    Integer expected = lengths.get(id);
    // Only the exact length computed by parse is accepted, which also keeps every bit index below
    // inside the array.
    if (expected == null || report.length != expected) return false;
    // Values are staged so a failing report leaves the caller's map unchanged.
    Map<String, Integer> tmp = new LinkedHashMap<>();
    int skip = numbered ? 8 : 0;
    for (Field f : fields) {
      if (f.report != id) continue;
      long raw = 0;
      for (int b = 0; b < f.bits; b++) {
        int bi = f.offset + skip + b;
        // Bits are packed least significant first: offset 10, width 4 reads bits 2 to 5 of byte 1
        // when there is no ID byte.
        raw |= ((report[bi / 8] >>> (bi % 8)) & 1L) << b;
      }
      // Sign-extends when the range is signed: 8 bits of 0xFF become -1.
      if (f.min < 0 && (raw & (1L << (f.bits - 1))) != 0L) raw -= 1L << f.bits;
      if (raw < f.min || raw > f.max) {
        // For a non-hat field, a range of 0..255 substitutes (0 + 255) / 2 = 127.
        if (f.nullable) {
          // A null-state field sends an out-of-range value while released;
          // a hat then reads as -1, other fields as mid-range.
          raw = f.usage == 0x39 ? -1 : ((long) f.min + f.max) / 2L;
        } else return false;
      }
      // Fields of other report IDs were skipped above, so their keys keep whatever the caller's
      // map held.
      tmp.put(f.key(), (int) raw);
    }
    values.putAll(tmp);
    return true;
  }

  /**
   * Largest expected report size in bytes, ID byte included.
   */
  public int maxReportBytes() {
    int max = 0;
    for (int v : lengths.values()) max = Math.max(max, v);
    return max;
  }

  /**
   * Sign-extends a value of the given byte count to int: one byte of 0x81 is shifted left 24 and
   * back, giving -127, while four bytes shift by zero.
   */
  private static int signed(long value, int bytes) {
    int shift = 32 - bytes * 8;
    return ((int) value << shift) >> shift;
  }
}
