/*
 * Decides whether two datastore schema models describe the same classes and reports the first kind
 * of difference found. A non-null prefix limits the comparison to classes whose auxiliary info
 * starts with it. compare first checks the class counts and that each name exists in the second
 * model, and fills the caller's map from first-model LOIDs to second-model LOIDs. It then walks
 * the classes from shallowest to deepest and checks auxiliary info, subclasses, superclasses and
 * declared fields. The private field comparison adds field LOID pairs to the same map and recurses
 * into synthetic fields, so later checks depend on entries that earlier ones left behind.
 */
package com.bralevo.odbms.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares two DatastoreSchemaModels.
 */
public class DatastoreSchemaComparer {
  /**
   * Each value other than EQUAL names the check that failed first; EQUAL is returned only after
   * every class and field check passed.
   */
  public static enum ComparisonResult {EQUAL, DIFF_NUM_CLS, DIFF_CLS, DIFF_HIERARCHY, DIFF_FLDS, DIFF_AUXINFO}

  /**
   * The map is filled as a side effect and keeps its entries even when a difference is returned.
   */
  public static ComparisonResult compare(
      DatastoreSchemaModel schemaModel1, DatastoreSchemaModel schemaModel2, Map<Long, Long> first2secondLoids,
      String auxiliaryInfoPrefix) {
    List<DatastoreSchemaClass> datastoreSchemaClasses1 = getAllClasses(schemaModel1, auxiliaryInfoPrefix);
    List<DatastoreSchemaClass> datastoreSchemaClasses2 = getAllClasses(schemaModel2, auxiliaryInfoPrefix);

    // Both counts are taken after the prefix filter.
    if (datastoreSchemaClasses1.size() != datastoreSchemaClasses2.size())
      return ComparisonResult.DIFF_NUM_CLS;

    Iterator<DatastoreSchemaClass> iter = datastoreSchemaClasses1.iterator();
    while (iter.hasNext()) {
      DatastoreSchemaClass dsc1 = iter.next();
      // The lookup is by name in the whole second model, not in its filtered list.
      DatastoreSchemaClass dsc2 = schemaModel2.getSchemaClass(dsc1.getName());
      if (dsc2 == null)
        return ComparisonResult.DIFF_CLS;

      // Every class pair is mapped before any hierarchy check, because the subclass and superclass
      // checks translate LOIDs through this map.
      first2secondLoids.put(dsc1.getLOID(), dsc2.getLOID());
    }

    // superclasses are compared before their subclasses
    Collections.sort(datastoreSchemaClasses1, new Comparator<DatastoreSchemaClass>() {
      public int compare(DatastoreSchemaClass o1, DatastoreSchemaClass o2) {
        // A root class has depth 1 and its direct subclass depth 2. The sort is stable, so classes
        // of equal depth keep their name-list order.
        return inheritanceDepth(o1) - inheritanceDepth(o2);
      }

      private int inheritanceDepth(DatastoreSchemaClass dsc) {
        if (dsc.getSuperClasses().length == 0) return 1;
        // Only single inheritance is handled; a class with two or more superclasses throws instead
        // of producing a result.
        if (dsc.getSuperClasses().length > 1) throw new RuntimeException("internal error");
        return 1 + inheritanceDepth(dsc.getSuperClasses()[0]);
      }
    });

    // Fields are checked in depth order because an inherited field's base field sits in a
    // superclass, and that field's LOID pair must already be in the map when the subclass field is
    // compared.
    iter = datastoreSchemaClasses1.iterator();
    while (iter.hasNext()) {
      DatastoreSchemaClass dsc1 = iter.next();
      DatastoreSchemaClass dsc2 = schemaModel2.getSchemaClass(dsc1.getName());

      String auxInfo1 = dsc1.getAuxiliaryInfo();
      // Two null infos count as equal; otherwise the strings must be equal.
      if (auxInfo1 == null ? dsc2.getAuxiliaryInfo() != null : !auxInfo1.equals(dsc2.getAuxiliaryInfo()))
        return ComparisonResult.DIFF_AUXINFO;

      // A nonzero auxiliary object on either class throws rather than returning a result.
      if (dsc1.getAuxiliaryObject() != 0 || dsc2.getAuxiliaryObject() != 0)
        throw new RuntimeException("internal error");

      long[] subCls1 = dsc1.getSubClasses();
      Set<Long> subCls2 = new HashSet<Long>();
      long[] subClsArr = dsc2.getSubClasses();
      for (long subClsId : subClsArr) {
        Long subClsIdObj = subClsId;
        subCls2.add(subClsIdObj);
      }

      if (subCls1.length != subCls2.size())
        return ComparisonResult.DIFF_HIERARCHY;

      // Each first-model subclass LOID is translated through the map. A subclass that is not
      // mapped, for example one dropped by the prefix filter, maps to null, which the set never
      // contains, so the result is DIFF_HIERARCHY.
      for (int i = 0; i < subCls1.length; i++)
        if (!subCls2.contains(first2secondLoids.get(subCls1[i])))
          return ComparisonResult.DIFF_HIERARCHY;

      DatastoreSchemaClass[] supCls1 = dsc1.getSuperClasses();
      Set<DatastoreSchemaClass> supCls2 = new HashSet<DatastoreSchemaClass>(Arrays.asList(dsc2.getSuperClasses()));

      if (supCls1.length != supCls2.size())
        return ComparisonResult.DIFF_HIERARCHY;

      for (int i = 0; i < supCls1.length; i++)
        if (!supCls2.contains(schemaModel2.getSchemaClass(first2secondLoids.get(supCls1[i].getLOID()).longValue())))
          return ComparisonResult.DIFF_HIERARCHY;

      DatastoreSchemaField[] flds1 = dsc1.getDeclaredFields();
      DatastoreSchemaField[] flds2 = dsc2.getDeclaredFields();

      if (flds1.length != flds2.length)
        return ComparisonResult.DIFF_FLDS;

      // Fields are matched by searching all of dsc2's fields, so the declared order need not agree
      // between the models.
      for (int i = 0; i < flds1.length; i++) {
        //find the corresponding field in dsc2
        int j;
        for (j = 0; j < flds2.length; j++)
          if (compare((DatastoreSchemaFieldImpl)flds1[i], (DatastoreSchemaFieldImpl)flds2[j], first2secondLoids))
            break;

        if (j == flds2.length)
          return ComparisonResult.DIFF_FLDS;
      }
    }
    return ComparisonResult.EQUAL;
  }

  /**
   * Returns true when the fields match. In that case the pair for this field and for its synthetic
   * fields stays in the map. Once the pair has been added, any later failure removes this field's
   * own entry, so a rejected candidate from the caller's loop leaves no stale pair for it.
   */
  private static boolean compare(DatastoreSchemaFieldImpl fld1, DatastoreSchemaFieldImpl fld2, Map<Long, Long> first2secondLoids) {
    if (!fld1.getName().equals(fld2.getName()))
      return false;

    if (fld1.getAuxiliaryInfo() != null) {
      if (!fld1.getAuxiliaryInfo().equals(fld2.getAuxiliaryInfo()))
        return false;
    } else if (fld2.getAuxiliaryInfo() != null)
      return false;

    if (fld1.getInitialValue() != null) {
      if (fld2.getInitialValue() == null)
        return false;

      if (!Arrays.equals(fld1.getInitialValue(), fld2.getInitialValue()))
        return false;
    } else if (fld2.getInitialValue() != null)
      return false;

    // The auxiliary object must translate through the map. A synthetic field's auxiliary object is
    // its owner's LOID, and that owner pair is recorded just before the recursion.
    if (fld1.getAuxiliaryObject() != 0) {
      if (!first2secondLoids.containsKey(fld1.getAuxiliaryObject()))
        return false;

      if (fld2.getAuxiliaryObject() != first2secondLoids.get(fld1.getAuxiliaryObject()).longValue())
        return false;
    } else if (fld2.getAuxiliaryObject() != 0)
      return false;

    // Only the high status byte is compared, because the low byte holds the index number: 0x0305
    // and 0x0307 both mask to 0x0300 and match. The base-field test passes when each field is its
    // own base, or when the base fields are already mapped to each other.
    if (fld1.getDomain().getName().equals(fld2.getDomain().getName()) &&
        fld1.getCardinality() == fld2.getCardinality() &&
        fld1.getStorageLength() == fld2.getStorageLength() &&
        (fld1.getStatus() & 0xFF00) == (fld2.getStatus() & 0xFF00) &&
        ((fld1.getBaseField() == fld1 && fld2.getBaseField() == fld2) ||
          Long.valueOf(fld2.getDatastoreBaseField().getLOID()).equals(first2secondLoids.get(fld1.getDatastoreBaseField().getLOID())))) {
      // This must come before the synthetic comparisons, whose auxiliary-object check looks up
      // this owner LOID.
      first2secondLoids.put(fld1.getLOID(), fld2.getLOID());

      SchemaField nullSynthFld1, nullSynthFld2;

      //now compare the synthetic fields of type 1
      nullSynthFld1 = fld1.getSyntheticField(1);
      nullSynthFld2 = fld2.getSyntheticField(1);
      // Synthetic slot 1 must be present on both fields or on neither.
      if (nullSynthFld1 == null && nullSynthFld2 != null ||
          nullSynthFld1 != null && nullSynthFld2 == null) {
        first2secondLoids.remove(fld1.getLOID());
        return false;
      }

      if (nullSynthFld1 != null)
        if (!compare((DatastoreSchemaFieldImpl)nullSynthFld1, (DatastoreSchemaFieldImpl)nullSynthFld2, first2secondLoids)) {
          first2secondLoids.remove(fld1.getLOID());
          return false;
        }

      //now compare the synthetic fields of type 3
      nullSynthFld1 = fld1.getSyntheticField(3);
      nullSynthFld2 = fld2.getSyntheticField(3);
      if (nullSynthFld1 == null && nullSynthFld2 != null ||
          nullSynthFld1 != null && nullSynthFld2 == null) {
        first2secondLoids.remove(fld1.getLOID());
        return false;
      }

      if (nullSynthFld1 != null)
        if (!compare((DatastoreSchemaFieldImpl)nullSynthFld1, (DatastoreSchemaFieldImpl)nullSynthFld2, first2secondLoids)) {
          first2secondLoids.remove(fld1.getLOID());
          return false;
        }

      return true;
    } else
      return false;
  }

  /**
   * With a null prefix every class is kept; otherwise a class with null auxiliary info is dropped.
   */
  private static List<DatastoreSchemaClass> getAllClasses(DatastoreSchemaModel schemaModel1, String auxiliaryInfoPrefix) {
    List<DatastoreSchemaClass> classes = new ArrayList<DatastoreSchemaClass>();
    String[] names = schemaModel1.getClassNames();
    for (int i = 0; i < names.length; i++) {
      DatastoreSchemaClass cls = schemaModel1.getSchemaClass(names[i]);
      if (auxiliaryInfoPrefix == null || cls.getAuxiliaryInfo() != null && cls.getAuxiliaryInfo().startsWith(auxiliaryInfoPrefix))
        classes.add(cls);
    }
    return classes;
  }
}
