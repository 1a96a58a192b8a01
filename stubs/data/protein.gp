LOCUS       TVK00001                  21 aa            linear   SYN 01-JAN-2020
DEFINITION  stand-in protein A [synthetic construct].
ACCESSION   TVK00001
VERSION     TVK00001.1
DBSOURCE    accession TV000001.1
KEYWORDS    .
SOURCE      synthetic construct
  ORGANISM  synthetic construct
            other sequences; artificial sequences.
REFERENCE   1  (residues 1 to 21)
  AUTHORS   TaldaVik.
  TITLE     Stand-in records for tests
  JOURNAL   Unpublished
FEATURES             Location/Qualifiers
     source          1..21
                     /organism="synthetic construct"
                     /db_xref="taxon:32630"
     Protein         1..21
                     /product="stand-in protein A"
     CDS             1..21
                     /gene="tvkA"
                     /coded_by="TV000001.1:1..66"
ORIGIN      
        1 mktayiakqr qisfvkshfs r
//
LOCUS       TVK00002                  16 aa            linear   SYN 01-JAN-2020
DEFINITION  stand-in protein B [synthetic construct].
ACCESSION   TVK00002
VERSION     TVK00002.1
DBSOURCE    accession TV000002.1
KEYWORDS    .
SOURCE      synthetic construct
  ORGANISM  synthetic construct
            other sequences; artificial sequences.
REFERENCE   1  (residues 1 to 16)
  AUTHORS   TaldaVik.
  TITLE     Stand-in records for tests
  JOURNAL   Unpublished
FEATURES             Location/Qualifiers
     source          1..16
                     /organism="synthetic construct"
                     /db_xref="taxon:32630"
     Protein         1..16
                     /product="stand-in protein B"
     CDS             1..16
                     /gene="tvkB"
                     /coded_by="TV000002.1:4..54"
ORIGIN      
        1 msdnelkagl lqwpec
//
